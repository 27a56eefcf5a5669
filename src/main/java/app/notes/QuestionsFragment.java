/*
 * Shows a study group's questions from the realtime database as a live list, lets the user post a
 * question with an optional gallery or camera image, and handles upvotes, bookmarks, shares and
 * deletes tapped in the list. onCreateView reads the stored user and the group, may jump straight
 * to answers or replies for a tapped notification, then setupRecyclerView starts loadQuestions,
 * whose listener rebuilds the list on each change. A picked image flows from onActivityResult into
 * imageBytes, which submitQuestion uploads before postQuestion writes the question to two paths
 * and reloads the list. The counter methods keep per-member and per-group totals in step with each
 * post, delete and upvote.
 */
package app.notes;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.QuestionAdapter;
import app.media.ImageFileHelper;
import app.model.Attachment;
import app.model.Notification;
import app.model.Question;
import app.model.StudyGroup;
import app.model.UserAccount;
import app.util.PermissionChecker;
import app.decoration.DividerDecoration;
import app.util.AppInitializer;

import com.app.conqr.ImageViewerActivity;
import com.app.conqr.R;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Acts as the click listener for the post, gallery and camera icons only; taps on list rows go
 * through the adapter listener set in loadQuestions.
 */
public class QuestionsFragment extends Fragment implements View.OnClickListener {
	View rootView;
	UserAccount currentUser;
	/**
	 * Read from the GroupObj extra of the hosting activity's intent and used in every database and
	 * storage path below, so it must be present before any load or post.
	 */
	public StudyGroup group;
	private RecyclerView recyclerView;
	private QuestionAdapter adapter;
	/**
	 * Holds the fragment most recently created by newInstance.
	 */
	static QuestionsFragment instance;

	/**
	 * True from setupRecyclerView until the first snapshot is handled; only then is a new adapter
	 * built and filler rows inserted, while later snapshots just refill the list and notify.
	 */
	private Boolean isFirstLoad;
	public Notification clickedNotification;
	/**
	 * When true the list keeps only questions the current user bookmarked and the composer is
	 * hidden; a missing extra counts as false.
	 */
	public Boolean isBookmarkViewOn;
	LinearLayout commentLayout, qnaFrameLayout, progressLayout, noQuestionLayout;
	RelativeLayout recyclerViewLayout;
	/**
	 * Rows handed to the adapter; cleared and refilled on every snapshot.
	 */
	List<Question> questions = new ArrayList<>();
	ImageView postButton, imageIcon, cameraIcon, removeImageButton;
	EditText questionText;
	LinearLayout imagePreviewLayout;
	RelativeLayout imagePreviewContainer;
	/**
	 * Latest picked or cropped image location; it is kept when the preview is cleared.
	 */
	Uri imageUri;
	/**
	 * Bytes of the previewed image; non-null means submitQuestion uploads an image before posting,
	 * and clearImagePreview sets it back to null.
	 */
	byte[] imageBytes;
	/**
	 * Absolute path of the file the camera writes into; reset to null on a gallery pick so
	 * onActivityResult does not fall back to an older camera file.
	 */
	String currentPhotoPath;
	/**
	 * Number of children in the latest snapshot of the group's questions, counting every question
	 * even in bookmark view; the group total written by the increment and decrement methods is
	 * derived from it.
	 */
	private long questionCount = 0;
	/**
	 * The active ordered query and its listener are kept together so the next load or
	 * onDestroyView can detach the listener and stop further callbacks.
	 */
	private Query queQuery;
	private ValueEventListener queListener;

	public QuestionsFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_questions, container, false);

		Log.i("frtabqna139", " before currentUser assignment ");
		// A user must already be saved as JSON under currentUser, since its userId is read from
		// the parsed object straight away.
		SharedPreferences prefs = getActivity().getSharedPreferences("currentUserInfo", Context.MODE_PRIVATE);
		currentUser = new Gson().fromJson(prefs.getString("currentUser", null), UserAccount.class);
		AppInitializer.initialize(getActivity());
		Log.i("frtabqna140", "currentUser.userId = " + currentUser.userId);


		postButton = (ImageView) rootView.findViewById(R.id.btn_post);
		imageIcon = (ImageView) rootView.findViewById(R.id.image_icon);
		cameraIcon = (ImageView) rootView.findViewById(R.id.camera_icon);
		questionText = (EditText) rootView.findViewById(R.id.question_text);

		postButton.setOnClickListener(this);
		imageIcon.setOnClickListener(this);
		cameraIcon.setOnClickListener(this);

		// Both extras come from the activity's intent, so this fragment relies on the activity
		// having been started with GroupObj.
		group = (StudyGroup) getActivity().getIntent().getSerializableExtra("GroupObj");
		clickedNotification = (Notification) getActivity().getIntent().getSerializableExtra("clickedNotif");

		// The notification tag picks the route: an answer tag opens the question's answers and
		// removes the extra, an aReply tag opens the answers but keeps the extra, a question tag
		// only removes it so the list shows, and a qReply tag opens the question's replies. Any
		// other tag leaves the extra in place.
		if (clickedNotification != null && clickedNotification.tag.equals(getResources().getString(R.string.answer_tag))) {
			loadQuestionFromNotification(true);
		} else if (clickedNotification != null && clickedNotification.tag.equals(getResources().getString(R.string.aReply_tag))) {
			loadQuestionFromNotification(false);
		} else if (clickedNotification != null && clickedNotification.tag.equals(getResources().getString(R.string.question_tag))) {
			getActivity().getIntent().removeExtra("clickedNotif");
		} else if (clickedNotification != null && clickedNotification.tag.equals(getResources().getString(R.string.qReply_tag))) {
			loadReplyFromNotification();
		}
		imagePreviewLayout = (LinearLayout) rootView.findViewById(R.id.linLayout);
		imagePreviewContainer = (RelativeLayout) rootView.findViewById(R.id.relLayout);

		// getSerializableExtra yields null when the flag is absent, which the next line turns into
		// false.
		isBookmarkViewOn = (Boolean) getActivity().getIntent().getSerializableExtra("isBookmarkViewOn");
		isBookmarkViewOn = (isBookmarkViewOn == null) ? false : isBookmarkViewOn;

		commentLayout = (LinearLayout) rootView.findViewById(R.id.comment_layout);
		qnaFrameLayout = (LinearLayout) rootView.findViewById(R.id.qna_frame_layout);
		progressLayout = (LinearLayout) rootView.findViewById(R.id.lyt_progress);
		noQuestionLayout = (LinearLayout) rootView.findViewById(R.id.no_question_layout);
		recyclerViewLayout = (RelativeLayout) rootView.findViewById(R.id.recycler_view_layout);

		if (isBookmarkViewOn) {
			commentLayout.setVisibility(View.GONE);
		} else {
			commentLayout.setVisibility(View.VISIBLE);
		}

		// Runs last because setupRecyclerView starts loadQuestions, which toggles the layouts
		// looked up above.
		setupRecyclerView();
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detaching the live listener stops snapshots from arriving after the view, and the
		// layouts the callback touches, are gone.
		if (queListener != null) {
			queQuery.removeEventListener(queListener);
		}
	}

	/**
	 * Records the new fragment in the static instance field before returning it.
	 */
	public static QuestionsFragment newInstance() {
		instance = new QuestionsFragment();
		return instance;
	}

	@Override
	public void onClick(View v) {
		// matches("") on the trimmed text is true only for an empty string, so blank or
		// whitespace-only input shows a toast instead of posting.
		if (v.getId() == R.id.btn_post && !questionText.getText().toString().trim().matches("")) {
			submitQuestion();
		} else if (v.getId() == R.id.btn_post && questionText.getText().toString().trim().matches("")) {
			Toast.makeText(getActivity(), "Question text cannot be empty", Toast.LENGTH_SHORT).show();
		} else if (v.getId() == R.id.image_icon) {
			// Gallery access requests storage permission with code 222 and the camera requests
			// CAMERA with 111; onRequestPermissionsResult uses those codes to resume the same
			// action once granted.
			int hasWritePermission = PermissionChecker.checkPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (hasWritePermission != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 222);
			} else {
				pickImage();
			}
		} else if (v.getId() == R.id.camera_icon) {
			int hasCameraPermission = PermissionChecker.checkPermission(getActivity(), Manifest.permission.CAMERA);
			if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{Manifest.permission.CAMERA}, 111);
			} else {
				openCamera();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] result) {
		super.onRequestPermissionsResult(requestCode, permissions, result);
		if (requestCode == 222) {
			// Only the first result is checked because each request asks for a single permission;
			// a denial, or an empty result array, does nothing.
			if (result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED) {
				pickImage();
			}
		} else if (requestCode == 111) {
			if (result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED) {
				openCamera();
			}
		}
	}

	private void setupRecyclerView() {
		recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		// Guards against stacking dividers: setupRecyclerView runs again after each post and
		// delete on the same RecyclerView, and each run would otherwise add two more decorations.
		if (recyclerView.getItemDecorationCount() == 0) {
			recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));

			recyclerView.addItemDecoration(new DividerDecoration(getActivity(), DividerItemDecoration.VERTICAL));
		}

		recyclerView.setHasFixedSize(true);
		// Clearing the list and setting isFirstLoad makes the next snapshot build a fresh adapter
		// with filler rows.
		questions.clear();
		isFirstLoad = true;
		loadQuestions();
	}

	/**
	 * Fetches one question by the notification's tagId and opens its answers. removeNotificationExtra
	 * decides whether the clickedNotif extra is removed afterwards. If the read is cancelled, the
	 * frame is shown again and the progress view hidden.
	 */
	private void loadQuestionFromNotification(Boolean removeNotificationExtra) {
		String ref = "/questions/" + group.groupID + "/" + clickedNotification.tagId;
		// A single read, so later edits to the question do not reopen the answers screen.
		DatabaseReference mData = FirebaseDatabase.getInstance().getReference().child(ref);
		mData.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot ds) {
				if (ds.getValue() == null) {
					Toast.makeText(getContext(), "Question doesn't exist", Toast.LENGTH_SHORT).show();
				} else {
					Question question = ds.getValue(Question.class);
					openAnswers(question);
				}
				// Runs whether or not the question still exists, so a stale notification is
				// consumed either way when removal is requested.
				if (removeNotificationExtra) {
					getActivity().getIntent().removeExtra("clickedNotif");
				}
			}

			@Override
			public void onCancelled(DatabaseError databaseError) {
				qnaFrameLayout.setVisibility(View.VISIBLE);
				progressLayout.setVisibility(View.GONE);
				if (removeNotificationExtra) {
					getActivity().getIntent().removeExtra("clickedNotif");
				}
			}
		});
	}

	/**
	 * Same single read as loadQuestionFromNotification, but opens the question's replies and
	 * removes the clickedNotif extra in every outcome, success or cancel.
	 */
	private void loadReplyFromNotification() {
		String ref = "/questions/" + group.groupID + "/" + clickedNotification.tagId;
		DatabaseReference mData = FirebaseDatabase.getInstance().getReference().child(ref);
		mData.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot ds) {
				if (ds.getValue() == null) {
					Toast.makeText(getContext(), "Question doesn't exist", Toast.LENGTH_SHORT).show();
				} else {
					Question question = ds.getValue(Question.class);
					openReplies(question, true);
				}
				getActivity().getIntent().removeExtra("clickedNotif");
			}

			@Override
			public void onCancelled(DatabaseError databaseError) {
				qnaFrameLayout.setVisibility(View.VISIBLE);
				progressLayout.setVisibility(View.GONE);
				getActivity().getIntent().removeExtra("clickedNotif");
			}
		});
	}

	public void openReplies(Question question, Boolean isParentAQuestion) {
		// The parent question travels as an activity intent extra under parentObj, while only the
		// isParentAQuestion flag goes into the fragment arguments.
		getActivity().getIntent().putExtra("parentObj", question);
		Fragment replyFragment = new QnaReplyFragment();
		Bundle args = new Bundle();
		args.putBoolean("isParentAQuestion", isParentAQuestion);
		replyFragment.setArguments(args);
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.qna_frame_layout, replyFragment, "FragmentQnAReplies");
		// Adding to the back stack lets Back return to the question list that was in the
		// qna_frame_layout container.
		transaction.addToBackStack(null);
		transaction.commit();
	}

	public void openAnswers(Question q) {
		// AnswersFragment receives the question through the activity intent under questionObj.
		getActivity().getIntent().putExtra("questionObj", q);
		Fragment answersFragment = new AnswersFragment();
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.qna_frame_layout, answersFragment, "FragmentAnswers");
		transaction.addToBackStack(null);
		transaction.commit();
	}

	private void updateUpvotes(Question q) {
		// Overwrites the whole stored upvotedBy list with the local copy, which the caller has
		// already extended; the poster's upvote counters are raised only after this write
		// succeeds, so a failed write leaves them unchanged.
		final String refString = "questions/" + group.groupID + "/" + q.questionId + "/upvotedBy";
		DatabaseReference databaseRef = FirebaseDatabase.getInstance().getReference(refString);
		databaseRef.setValue(q.upvotedBy).addOnSuccessListener(new OnSuccessListener<Void>() {
			@Override
			public void onSuccess(Void aVoid) {
				incrementUpvoteCount(q);
			}
		}).addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void updateBookmark(Question q) {
		// Writes the whole bookmarkedBy list, already changed by the caller, in place of the
		// stored one; a success needs no further step.
		String refString = "questions/" + group.groupID + "/" + q.questionId + "/bookmarkedBy";
		DatabaseReference databaseRef = FirebaseDatabase.getInstance().getReference(refString);
		databaseRef.setValue(q.bookmarkedBy).addOnSuccessListener(new OnSuccessListener<Void>() {
			@Override
			public void onSuccess(Void aVoid) {
			}
		}).addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Pushes a notification under "notifications" with an empty targetUserId and the question id as
	 * tagId.
	 */
	public void sendNotification(Question q) {
		Firebase notifRef = new Firebase(getResources().getString(R.string.firebase_url));
		long timestamp = Calendar.getInstance().getTimeInMillis();
		String msg = "Que: " + q.question;
		String targetUserId = "";
		String tag = getResources().getString(R.string.question_tag);
		String title = "New question posted in '" + group.groupName + "'";
		Notification notif = new Notification(title, msg, tag, q.groupID, q.postedById, targetUserId, timestamp, UUID.randomUUID().toString());
		// Subtracting the post time from a fixed reference gives newer items smaller indexes, so
		// an ascending sort lists them first: posts at t and t+1000 ms get indexes 1000 apart,
		// with the later post lower.
		notif.timeOrderIndex = Long.parseLong(getResources().getString(R.string.time_ref)) - notif.postedAtTime;
		notif.tagId = q.questionId;
		// Jackson turns the notification's properties into a map for the legacy client, and push()
		// stores it under a newly generated key.
		Map<String, Object> notifMap = new ObjectMapper().convertValue(notif, Map.class);
		Firebase newNotifRef = notifRef.child("notifications").push();
		newNotifRef.setValue(notifMap);
	}

	public void pickImage() {
		// Clearing the camera path keeps onActivityResult from reaching for a photo from an
		// earlier camera session.
		currentPhotoPath = null;
		Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(pickIntent, 444);
	}

	public void openCamera() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Without an app that handles the capture intent, nothing happens and no file is created.
		if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
			// Create the File where the photo should go
			File photoFile = null;
			try {
				// If the file cannot be created the error is only logged, photoFile stays null and
				// the camera is not started.
				photoFile = createImageFile();
			} catch (IOException ex) {
				Log.i("image creation error", "IOException");
			}
			// Continue only if the File was successfully created
			if (photoFile != null) {
				Uri photoURI = FileProvider.getUriForFile(getActivity(), "com.app.conqr.fileprovider", photoFile);
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
				// The camera writes into photoFile through the content URI, and the result returns
				// to onActivityResult with code 333.
				startActivityForResult(takePictureIntent, 333);
			}
		}
	}

	private File createImageFile() throws IOException {
		// Create an image file name
		currentPhotoPath = null;
		// createTempFile puts random characters between the timestamped prefix and the .jpg
		// suffix, so two photos taken in the same second still get distinct files in the public
		// Pictures folder.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES);
		File image = File.createTempFile(
				imageFileName,  /* prefix */
				".jpg",         /* suffix */
				storageDir      /* directory */
		);
		// Saved so onActivityResult can rebuild a URI for the photo, because a capture that writes
		// to EXTRA_OUTPUT may return no data intent.
		currentPhotoPath = image.getAbsolutePath();
		return image;
	}

	public static String getMimeType(String url) {
		// Takes the text after the last dot only when that dot is not the first character:
		// "notes.png" yields png and its MIME type, while ".png" and "notes" yield no extension
		// and the method returns null. An extension MimeTypeMap does not know also gives null.
		int dotIndex = url.lastIndexOf('.');
		String extension = (dotIndex > 0) ? url.substring(dotIndex + 1) : "";
		String type = null;
		if (!extension.equals("")) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(extension);
		}
		return type;
	}

	private Attachment readFileInfo(Uri fileUri) {
		Attachment attachmentObj = new Attachment();
		Cursor c = null;
		try {
			// Any failure, such as a null cursor or a missing column, is caught and printed, and
			// the Attachment comes back with whatever fields were set before it; the returned
			// object is never null, and the cursor is closed in every case.
			c = getActivity().getContentResolver().query(fileUri, null, null, null, null);
			int nameIndex = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
			int sizeIndex = c.getColumnIndex(OpenableColumns.SIZE);
			// Only the first row is read, which is the one row a content URI for a single file
			// returns.
			c.moveToFirst();
			attachmentObj.type = getMimeType(c.getString(nameIndex));
			attachmentObj.fileName = c.getString(nameIndex);
			attachmentObj.fileSize = c.getLong(sizeIndex);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) c.close();
		}
		return attachmentObj;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Uri photoUri = null;
		// When a camera path is set it becomes a content URI, used as the result whenever the
		// returned intent is null, which is how camera captures can arrive.
		if (currentPhotoPath != null) {
			photoUri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", new File(currentPhotoPath));
		}
		Uri resultUri = (data != null) ? data.getData() : photoUri;
		// Three request codes share this path: 444 for a gallery pick, 333 for a camera photo, and
		// the cropper's own code; results that are not RESULT_OK are ignored.
		if ((requestCode == 444 || requestCode == 333 || requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE)) {
			if (resultCode == Activity.RESULT_OK) {
				try {
					// A new image replaces any earlier preview, so the container never holds two
					// images.
					if (imagePreviewLayout.getVisibility() == View.VISIBLE) {
						clearImagePreview();
					}
					Attachment attachmentObj = null;
					if (resultUri != null) {
						attachmentObj = readFileInfo(resultUri);
					}
					// Integer division rounds down to whole mebibytes, so a file of 16,777,216
					// bytes (16 MiB) gives 16 and is rejected, while a file just under 16 MiB
					// gives 15 and passes.
					if (attachmentObj != null && (attachmentObj.fileSize / 1024 / 1024) > 15) {
						Toast.makeText(getActivity(), "File size cannot be more than 15Mb", Toast.LENGTH_LONG).show();
						clearImagePreview();
					} else {
						// A gallery image is used as picked, a cropped image comes from the
						// cropper's result, and a camera photo is first handed to the cropper; the
						// return ends this pass, and the cropped image comes back here under the
						// cropper's code.
						if (requestCode == 444) {
							imageUri = resultUri;
						} else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
							CropImage.ActivityResult result = CropImage.getActivityResult(data);
							imageUri = result.getUri();
						} else {
							// The cropper is shown with guidelines and reports back to this
							// fragment, so its result reaches this same method.
							CropImage.activity(photoUri)
									.setGuidelines(CropImageView.Guidelines.ON)
									.start(getContext(), this);
							return;
						}
						ImageFileHelper imageHelper = new ImageFileHelper();
						// The image is resolved to a file path and reopened through this app's
						// file provider; the local imageUri declared below shadows the field,
						// which keeps the earlier URI.
						String filePath = imageHelper.getFilePath(imageUri.toString(), getActivity());
						Uri imageUri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", new File(filePath));
						attachmentObj = readFileInfo(imageUri);
						// These bytes are what submitQuestion uploads; the ImageView built next is
						// for display only.
						imageBytes = imageHelper.readBytes(getActivity().getContentResolver().openInputStream(imageUri));
						ImageView imagePreview = new ImageView(getActivity().getApplicationContext());
						imagePreview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
						imagePreview.setImageURI(imageUri);
						// The remove button sits in the container's top end corner and calls
						// clearImagePreview, which also drops imageBytes.
						removeImageButton = new ImageView(getActivity().getApplicationContext());
						RelativeLayout.LayoutParams removeBtnParams =
								new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						removeBtnParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						removeBtnParams.addRule(RelativeLayout.ALIGN_PARENT_END);
						removeBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						removeImageButton.setLayoutParams(removeBtnParams);
						removeImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_remove));
						removeImageButton.setPadding(5, 5, 5, 5);
						removeImageButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								clearImagePreview();
							}
						});
						imagePreviewContainer.addView(imagePreview);
						imagePreviewContainer.addView(removeImageButton);
						imagePreviewLayout.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Empties the container of both the image and its remove button, hides the preview row and
	 * drops the bytes, so the next post goes without an image.
	 */
	public void clearImagePreview() {
		//clear both layouts start with rel > then small linear layout
		imagePreviewContainer.removeAllViews();
		imagePreviewLayout.setVisibility(View.GONE);
		imageBytes = null;
	}

	public void submitQuestion() {
		// Hides the list and shows progress until postQuestion's completion callback or the upload
		// failure handler restores the frame.
		qnaFrameLayout.setVisibility(View.GONE);
		progressLayout.setVisibility(View.VISIBLE);
		noQuestionLayout.setVisibility(View.GONE);
		recyclerViewLayout.setVisibility(View.GONE);
		String question = questionText.getText().toString().trim();
		String groupID = group.groupID;
		String postedBy = currentUser.username;
		String postedById = currentUser.userId;
		long timestamp = Calendar.getInstance().getTimeInMillis();
		final Question q = new Question(postedBy, timestamp, question, groupID, postedById);
		// Uses the same reversed-time index as notifications, so the newest question sorts first
		// in loadQuestions.
		q.timeOrderIndex = Long.parseLong(getResources().getString(R.string.time_ref)) - q.postedAtTime;
		// Two independent UUIDs: this one names the stored image file, the next is the question id
		// used in both database paths and in the storage folder.
		final String imageName = UUID.randomUUID().toString();
		q.questionId = UUID.randomUUID().toString();
		// With an image, it is uploaded to questionImages/<groupID>/<questionId>/<imageName>.
		// QuestionImageUploadListener then posts the question once the download URL is known. If the
		// upload fails, the text stays in the composer.
		if (imageBytes != null) {
			StorageReference imageRef = FirebaseStorage.getInstance().getReference("questionImages/" + group.groupID + "/" + q.questionId).child(imageName);
			imageRef.putBytes(imageBytes)
					.addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(Exception e) {
							qnaFrameLayout.setVisibility(View.VISIBLE);
							progressLayout.setVisibility(View.GONE);
							Toast.makeText(getActivity(), "Failed to upload image", Toast.LENGTH_SHORT).show();
						}
					})
					.addOnSuccessListener(new QuestionImageUploadListener(this, q, imageName));
		} else {
			postQuestion(q);
		}
	}

	void postQuestion(final Question questionObj) {
		Firebase ref = new Firebase(getResources().getString(R.string.firebase_url));
		Map<String, Object> question = new ObjectMapper().convertValue(questionObj, Map.class);
		Map<String, Object> postQuestionMap = new HashMap<>();
		// The same question map goes to the group's list and to the poster's own list;
		// updateChildren writes both paths in one atomic update, so neither copy exists without
		// the other.
		final String questionPath = "questions/" + group.groupID + "/" + questionObj.questionId;
		final String userQueRefString = "users/" + questionObj.postedById + "/questions/" + group.groupID + "/" + questionObj.questionId;
		postQuestionMap.put(questionPath, question);
		postQuestionMap.put(userQueRefString, question);
		// The counters are raised as soon as the write is sent, independent of its result.
		incrementQuestionCount(questionObj);

		ref.updateChildren(postQuestionMap, new Firebase.CompletionListener() {
			@Override
			public void onComplete(FirebaseError firebaseError, Firebase firebase) {
				if (firebaseError != null) {
					qnaFrameLayout.setVisibility(View.VISIBLE);
					progressLayout.setVisibility(View.GONE);
					Toast.makeText(getActivity(), "Error occurred", Toast.LENGTH_SHORT).show();
				} else {
					qnaFrameLayout.setVisibility(View.VISIBLE);
					progressLayout.setVisibility(View.GONE);
					// On success the notification goes out, the composer and preview are cleared,
					// and setupRecyclerView reloads the list with a new listener and adapter.
					sendNotification(questionObj);
					Toast.makeText(getActivity(), "Question posted", Toast.LENGTH_SHORT).show();
					questionText.setText("");
					if (imagePreviewLayout.getVisibility() == View.VISIBLE) {
						clearImagePreview();
					}
					setupRecyclerView();
				}
			}
		});
	}

	/**
	 * Reloading through setupRecyclerView restores the frame and hides progress once the new
	 * snapshot arrives.
	 */
	public void onQuestionDeleted() {
		Toast.makeText(getActivity(), "Question deleted", Toast.LENGTH_SHORT).show();
		setupRecyclerView();
	}

	/**
	 * addValueEventListener keeps listening, so every change under the group reruns onDataChange,
	 * until the listener is removed by the next load or by onDestroyView. Children come ascending by
	 * timeOrderIndex.
	 */
	public void loadQuestions() {
		noQuestionLayout.setVisibility(View.GONE);
		recyclerViewLayout.setVisibility(View.GONE);
		qnaFrameLayout.setVisibility(View.GONE);
		progressLayout.setVisibility(View.VISIBLE);
		// Copied when the load starts, so this listener's filtering stays fixed until the next
		// load.
		Boolean bookmarkOnly = isBookmarkViewOn;
		Log.i("frtabqna725", "currentUser.userId = " + currentUser.userId);
		final String userId = currentUser.userId;
		String queRef = "/questions/" + group.groupID;
		DatabaseReference mData = FirebaseDatabase.getInstance().getReference(queRef);
		// Removing the previous listener first keeps a single live listener per fragment;
		// otherwise each reload would add another that also refills the list.
		if (queListener != null) {
			queQuery.removeEventListener(queListener);
		}
		queQuery = mData.orderByChild("timeOrderIndex");


		queListener = queQuery.addValueEventListener(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dsResult) {
				questionCount = dsResult.getChildrenCount();
				questions.clear();
				int queCount = 0;
				if (bookmarkOnly) {
					// Numbering starts one above the child count and drops by one before each
					// child, so three questions ordered newest first become Q3, Q2 and Q1. In
					// bookmark view every child still lowers the counter, so a kept question shows
					// the same number it has in the full list.
					queCount = (int) dsResult.getChildrenCount() + 1;
					for (DataSnapshot ds : dsResult.getChildren()) {
						queCount--;
						Question question = ds.getValue(Question.class);
						// Only the poster sees the delete button; questionId and queNo are filled
						// in only for rows that pass the bookmark check, since the others are
						// dropped.
						if (question.postedById.equals(currentUser.userId)) {
							question.showDeleteBtn = true;
						}
						List<String> bookmarkIds = question.bookmarkedBy;
						if (bookmarkIds != null && bookmarkIds.contains(userId)) {
							question.questionId = ds.getKey();
							question.queNo = "Q" + queCount;
							question.isBookmarked = true;
							questions.add(question);
						}
					}
				} else {
					queCount = (int) dsResult.getChildrenCount() + 1;
					for (DataSnapshot ds : dsResult.getChildren()) {
						queCount--;
						Question question = ds.getValue(Question.class);
						question.questionId = ds.getKey();
						question.queNo = "Q" + queCount;
						if (question.postedById.equals(currentUser.userId)) {
							question.showDeleteBtn = true;
						}
						List<String> bookmarkIds = question.bookmarkedBy;
						// A null bookmarkedBy counts as not bookmarked.
						if (bookmarkIds != null && bookmarkIds.contains(userId)) {
							question.isBookmarked = true;
						} else {
							question.isBookmarked = false;
						}

						questions.add(question);
					}
				}

				// An empty result, including a bookmark view with no bookmarks, shows the
				// placeholder layout instead of the list.
				if (questions.size() == 0) {
					noQuestionLayout.setVisibility(View.VISIBLE);
					recyclerViewLayout.setVisibility(View.GONE);
				} else {
					noQuestionLayout.setVisibility(View.GONE);
					recyclerViewLayout.setVisibility(View.VISIBLE);
				}
				qnaFrameLayout.setVisibility(View.VISIBLE);
				progressLayout.setVisibility(View.GONE);
				// On the first snapshot after setupRecyclerView, a Question built with true is
				// inserted at every tenth index of the growing list: with 25 questions the inserts
				// land at indexes 10 and 20 and the loop ends at 27 rows, while 10 or fewer
				// questions get one appended at the end. Later snapshots refill the list without
				// them.
				if (isFirstLoad) {
					if (questions.size() > 10) {
						for (int i = 0; i < questions.size(); ++i) {
							if (i != 0 && i % 10 == 0) {
								questions.add(i, new Question(true));
							}
						}
					} else {
						questions.add(new Question(true));
					}
					adapter = new QuestionAdapter(questions, getActivity(), isBookmarkViewOn);
					recyclerView.setAdapter(adapter);
				}
				// Runs on every snapshot; once isFirstLoad is false this is the only refresh the
				// existing adapter gets here.
				adapter.notifyDataSetChanged();


				// The click listener is attached again on every snapshot; each tap is routed by
				// the tapped view's tag, and matches with these plain tags acts as an equality
				// test.
				adapter.setClickListener(new QuestionAdapter.OnItemClickListener() {
					@Override
					public void onItemClick(View view, final Question obj, final int position) {
						if (view.getTag() != null && view.getTag().toString().matches("view_reply")) {
							openReplies(obj, true);
						} else if (view.getTag() != null && view.getTag().toString().matches("question_upvoted")) {
							String uId = currentUser.userId;
							List<String> upvotedUserIds = obj.upvotedBy;
							// An upvote counts once per user, never on one's own question, and
							// only when upvotedBy exists; the row is redrawn before the database
							// write completes.
							if (upvotedUserIds != null && !upvotedUserIds.contains(uId) && !obj.postedById.matches(uId)) {
								obj.upvotedBy.add(uId);
								adapter.notifyItemChanged(position);
								updateUpvotes(obj);
							}
						} else if (view.getTag() != null && view.getTag().toString().matches("image_layout_clicked")) {
							Intent intent = new Intent(getContext(), ImageViewerActivity.class);
							intent.putExtra("imagePath", obj.imageUri);
							startActivity(intent);
						} else if (view.getTag() != null && view.getTag().toString().matches("question_bookmarked")) {
							String uId = currentUser.userId;
							List<String> bookmarkIds = obj.bookmarkedBy;
							// Bookmarking adds the user id only when absent and unbookmarking
							// removes it only when present, so repeated taps write no duplicates;
							// a null list skips both.
							if (bookmarkIds != null && !bookmarkIds.contains(uId)) {
								obj.bookmarkedBy.add(uId);
								updateBookmark(obj);
							}
						} else if (view.getTag() != null && view.getTag().toString().matches("question_unbookmarked")) {
							String uId = currentUser.userId;
							List<String> bookmarkIds = obj.bookmarkedBy;
							if (bookmarkIds != null && bookmarkIds.contains(uId)) {
								obj.bookmarkedBy.remove(uId);
								updateBookmark(obj);
							}
						} else if (view.getTag() != null && view.getTag().toString().matches("share_question")) {
							Intent shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							String shareMsg = "Que: " + obj.question;
							// The question's image link, when it has one, goes between the
							// question text and the footer.
							if (obj.imageUri != null) {
								shareMsg = shareMsg + "\n\n" + obj.imageUri;
							}
							shareMsg = shareMsg + "\n\n" + getResources().getString(R.string.share_footer_msg);
							shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Chat from group: " + group.groupName);
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
							startActivity(Intent.createChooser(shareIntent, "Share via"));
						} else if (view.getTag() != null && view.getTag().toString().matches("view_answer")) {
							openAnswers(obj);
						} else if (view.getTag() != null && view.getTag().toString().matches("delete_question")) {
							confirmDelete(obj);
						}
					}
				});

				// Cleared last, so every later snapshot reuses the adapter built above.
				isFirstLoad = false;
			}

			@Override
			public void onCancelled(DatabaseError databaseError) {

			}
		});
	}

	/**
	 * Deletion runs only from the YES button; CANCEL has no listener and just closes the dialog.
	 */
	private void confirmDelete(final Question obj) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Are you sure you want to delete the question?");
		builder.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteQuestion(obj);
			}
		});
		builder.setNegativeButton(R.string.CANCEL, null);
		builder.show();
	}

	public void deleteQuestion(final Question obj) {
		qnaFrameLayout.setVisibility(View.GONE);
		progressLayout.setVisibility(View.VISIBLE);
		// The stored image is deleted first and its outcome is not awaited before the database
		// entries are removed.
		if (obj.imageUri != null) {
			deleteImage(obj);
		}
		Firebase ref = new Firebase(getResources().getString(R.string.firebase_url));
		Map<String, Object> deleteQuestionMap = new HashMap<String, Object>();
		final String questionPath = "questions/" + group.groupID + "/" + obj.questionId;
		final String userQueRefString = "users/" + obj.postedById + "/questions/" + group.groupID + "/" + obj.questionId;
		// Null values in updateChildren remove those paths, so both copies of the question go in
		// one update.
		deleteQuestionMap.put(questionPath, null);
		deleteQuestionMap.put(userQueRefString, null);
		// Counters drop as soon as the delete is sent, matching the order in postQuestion.
		decrementQuestionCount(obj);
		ref.updateChildren(deleteQuestionMap, new Firebase.CompletionListener() {
			@Override
			public void onComplete(FirebaseError firebaseError, Firebase firebase) {
				if (firebaseError != null) {
					Toast.makeText(getActivity(), "Error occurred", Toast.LENGTH_SHORT).show();
					qnaFrameLayout.setVisibility(View.VISIBLE);
					progressLayout.setVisibility(View.GONE);
				} else {
					onQuestionDeleted();
				}
			}
		});
	}

	/**
	 * obj.imageUri must be a storage download URL, which QuestionDownloadUrlListener stores.
	 */
	public void deleteImage(Question obj) {
		StorageReference photoRef = FirebaseStorage.getInstance().getReferenceFromUrl(obj.imageUri);
		photoRef.delete();
	}

	public void incrementQuestionCount(final Question obj) {
		String ref = "/users/" + obj.postedById + "/studyGroups/" + obj.groupID + "/members/" + obj.postedById + "/questionCount";
		DatabaseReference questionCountRef = FirebaseDatabase.getInstance().getReference(ref);
		// A transaction reads and writes this counter atomically and reruns if another client
		// changes it first. The stored value is parsed from its text form, so a number or a string
		// both work; the result is written back as a string, so "4" becomes "5", and a missing
		// value starts at 0 and becomes "1".
		questionCountRef.runTransaction(new Transaction.Handler() {
			@Override
			public Transaction.Result doTransaction(MutableData mutableData) {
				int qCount = 0;
				if (mutableData.getValue() != null) {
					qCount = Integer.parseInt(mutableData.getValue().toString());
				}
				qCount++;
				mutableData.setValue("" + qCount);
				return Transaction.success(mutableData);
			}

			@Override
			public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
				if (databaseError != null) {
					Toast.makeText(getActivity(), "error occurred", Toast.LENGTH_SHORT).show();
				}
			}
		});

		// The same per-member count is kept a second time under the group's own members node.
		String ref2 = "/studyGroups/" + obj.groupID + "/members/" + obj.postedById + "/questionCount";
		DatabaseReference questionCountRef2 = FirebaseDatabase.getInstance().getReference(ref2);
		questionCountRef2.runTransaction(new Transaction.Handler() {
			@Override
			public Transaction.Result doTransaction(MutableData mutableData) {
				int qCount = 0;
				if (mutableData.getValue() != null) {
					qCount = Integer.parseInt(mutableData.getValue().toString());
				}
				qCount++;
				mutableData.setValue("" + qCount);
				return Transaction.success(mutableData);
			}

			@Override
			public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
				if (databaseError != null) {
					Toast.makeText(getActivity(), "error occurred", Toast.LENGTH_SHORT).show();
				}
			}
		});

		// The group total is set directly rather than in a transaction: it is the last snapshot's
		// child count plus one, so with 7 questions loaded it writes 8 whatever is stored there.
		DatabaseReference groupQuestionCountRef = FirebaseDatabase.getInstance().getReference("/studyGroups/" + obj.groupID + "/questionCount");
		groupQuestionCountRef.setValue(questionCount + 1);
	}

	/**
	 * Raises the poster's upvote total, not the voter's, in the same two places used for question
	 * counts and with the same string-valued transaction.
	 */
	public void incrementUpvoteCount(final Question obj) {
		String ref = "/users/" + obj.postedById + "/studyGroups/" + obj.groupID + "/members/" + obj.postedById + "/queUpvoteCount";
		DatabaseReference upvoteCountRef = FirebaseDatabase.getInstance().getReference(ref);
		upvoteCountRef.runTransaction(new Transaction.Handler() {
			@Override
			public Transaction.Result doTransaction(MutableData mutableData) {
				int upvoteCount = 0;
				if (mutableData.getValue() != null) {
					upvoteCount = Integer.parseInt(mutableData.getValue().toString());
				}
				upvoteCount++;
				mutableData.setValue("" + upvoteCount);
				return Transaction.success(mutableData);
			}

			@Override
			public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
				if (databaseError != null) {
					Toast.makeText(getActivity(), "error occurred", Toast.LENGTH_SHORT).show();
				}
			}
		});

		String ref2 = "/studyGroups/" + obj.groupID + "/members/" + obj.postedById + "/queUpvoteCount";
		DatabaseReference upvoteCountRef2 = FirebaseDatabase.getInstance().getReference(ref2);
		upvoteCountRef2.runTransaction(new Transaction.Handler() {
			@Override
			public Transaction.Result doTransaction(MutableData mutableData) {
				int upvoteCount = 0;
				if (mutableData.getValue() != null) {
					upvoteCount = Integer.parseInt(mutableData.getValue().toString());
				}
				upvoteCount++;
				mutableData.setValue("" + upvoteCount);
				return Transaction.success(mutableData);
			}

			@Override
			public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
				if (databaseError != null) {
					Toast.makeText(getActivity(), "error occurred", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Mirrors incrementQuestionCount with a step of minus one; a missing value starts at 0 and is
	 * stored as "-1".
	 */
	public void decrementQuestionCount(final Question obj) {
		String ref = "/users/" + obj.postedById + "/studyGroups/" + obj.groupID + "/members/" + obj.postedById + "/questionCount";
		DatabaseReference questionCountRef = FirebaseDatabase.getInstance().getReference(ref);
		questionCountRef.runTransaction(new Transaction.Handler() {
			@Override
			public Transaction.Result doTransaction(MutableData mutableData) {
				int qCount = 0;
				if (mutableData.getValue() != null) {
					qCount = Integer.parseInt(mutableData.getValue().toString());
				}
				qCount--;
				mutableData.setValue("" + qCount);
				return Transaction.success(mutableData);
			}

			@Override
			public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
				if (databaseError != null) {
					Toast.makeText(getActivity(), "error occurred", Toast.LENGTH_SHORT).show();
				}
			}
		});

		String ref2 = "/studyGroups/" + obj.groupID + "/members/" + obj.postedById + "/questionCount";
		DatabaseReference questionCountRef2 = FirebaseDatabase.getInstance().getReference(ref2);
		questionCountRef2.runTransaction(new Transaction.Handler() {
			@Override
			public Transaction.Result doTransaction(MutableData mutableData) {
				int qCount = 0;
				if (mutableData.getValue() != null) {
					qCount = Integer.parseInt(mutableData.getValue().toString());
				}
				qCount--;
				mutableData.setValue("" + qCount);
				return Transaction.success(mutableData);
			}

			@Override
			public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
				if (databaseError != null) {
					Toast.makeText(getActivity(), "error occurred", Toast.LENGTH_SHORT).show();
				}
			}
		});

		DatabaseReference groupQuestionCountRef = FirebaseDatabase.getInstance().getReference("/studyGroups/" + obj.groupID + "/questionCount");
		// Set from the last snapshot's count minus one, so with 7 questions loaded it stores 6.
		groupQuestionCountRef.setValue(questionCount - 1);
	}
}
