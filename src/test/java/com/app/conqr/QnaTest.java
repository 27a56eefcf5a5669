/*
 * Robolectric tests for the Q&A tab of InsideGroupActivity: each test seeds database paths with
 * put, opens the tab through openQna, then taps and types into the real views and checks the
 * stored nodes, counters, toasts and started intents. openQna must run before any other helper
 * here, because it sets activity and tab, which row, pushed and the share checks rely on. Data
 * seeded before openQna is there when the list first loads. Data seeded afterwards reaches the
 * screens only through the lists they keep following, which the last test uses to check that
 * closed screens stop following.
 */
package com.app.conqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import javax.imageio.ImageIO;

import app.model.Answer;
import app.model.Question;
import app.model.Reply;
import app.model.StudyGroup;
import app.model.UserAccount;
import app.notes.QuestionsFragment;

/**
 * Q&A, group tab 1 (J40-J43): questions, their answers and the replies to either, as a member opens
 * them in InsideGroupActivity. Bob ("bob") is another member whose posts are seeded.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QnaTest extends AppTest {

    /**
     * Set by openQna. Its userId builds every per-user and per-member path the tests read back.
     */
    private UserAccount me;
    private InsideGroupActivity activity;
    /**
     * Root view of the QuestionsFragment found after the tab is selected. It stays null if no such
     * fragment is attached, and every row or tap on it then fails.
     */
    private View tab;

    /** Signs Ann in, opens group g1 and selects the Q & A tab. */
    private void openQna() {
        me = signIn("ann@example.com", "Ann", "+15550001");
        // The group object goes to the activity as the "GroupObj" extra. Its groupID g1 has to
        // match the "studyGroups/g1" and "questions/g1" paths seeded here and read later.
        StudyGroup group = new StudyGroup("Maths", "Algebra", "Linear equations", true);
        group.groupID = "g1";
        group.createdById = me.userId;
        // The seeded group name is what the notification title quotes, for example "New question
        // posted in 'Algebra'".
        put("studyGroups/g1/groupName", "Algebra");
        put("studyGroups/g1/members/" + me.userId + "/userId", me.userId);
        // A second member, so posts by "bob" come from a real member of the group.
        put("studyGroups/g1/members/bob/userId", "bob");
        activity = start(InsideGroupActivity.class, intent(InsideGroupActivity.class).putExtra("GroupObj", group));
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        // Lets the pager attach the fragment before the fragment list below is searched.
        idle();
        // Keeps the view of the last QuestionsFragment found.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof QuestionsFragment) {
                tab = fragment.getView();
            }
        }
    }

    private Question question(String id, String byId, String by, String text, long at) {
        Question q = new Question(by, at, text, "g1", byId);
        q.questionId = id;
        // A later post gets a smaller index. With at 1000 and 2000, the second post's index is
        // 1000 lower, so a list ordered by ascending index shows the newest first, which is why
        // the newest question appears at row 0.
        q.timeOrderIndex = Long.parseLong(context.getString(R.string.time_ref)) - at;
        // Only the group's copy is written. Tests that need the user's own copy or member counters
        // seed them separately.
        put("questions/g1/" + id, q);
        return q;
    }

    private void answer(String id, String byId, String by, String text, long at) {
        // Every seeded answer belongs to question q1 and is stored under answers/g1/q1.
        Answer a = new Answer(by, at, text, "g1", byId, "q1");
        a.answerId = id;
        a.timeOrderIndex = Long.parseLong(context.getString(R.string.time_ref)) - at;
        put("answers/g1/q1/" + id, a);
    }

    /** The row at position of the list in root (the tab or a pushed screen). */
    private static View row(View root, int position) {
        // Scrolling first makes sure a view holder is bound at that position.
        // findViewHolderForAdapterPosition gives null for an unbound position, and the itemView
        // access would then throw.
        RecyclerView list = root.findViewById(R.id.recyclerView);
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void tap(View view, int id) {
        // idle after the click runs the click handler's queued work, such as database writes and
        // list updates, before the caller asserts.
        view.findViewById(id).performClick();
        idle();
    }

    private static void post(View screen, int textId, String text) {
        ((EditText) screen.findViewById(textId)).setText(text);
        tap(screen, R.id.btn_post);
    }

    /** The screen pushed under tag: shown in the tab's qna_frame_layout, covering the whole tab. */
    private View pushed(String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        View screen = fragment.getView();
        // The pushed screen must sit directly in qna_frame_layout and match the tab's size, so it
        // covers the list rather than appearing beside it.
        assertEquals(R.id.qna_frame_layout, ((View) screen.getParent()).getId());
        assertTrue(screen.isShown());
        assertEquals(tab.getWidth(), screen.getWidth());
        assertEquals(tab.getHeight(), screen.getHeight());
        return screen;
    }

    private void back() {
        // Pops the top pushed screen. Called twice, it goes from replies to answers and then back
        // to the question list.
        activity.onBackPressed();
        idle();
    }

    private Map<String, Object> onlyNotification() {
        // Fails unless exactly one notification exists. Tests that post twice clear
        // "notifications" in between.
        Map<String, Object> all = (Map<String, Object>) read("notifications");
        assertEquals(1, all.size());
        return (Map<String, Object>) all.values().iterator().next();
    }

    private static String onlyKey(String path) {
        // The single child's key is the id the app generated for a new post, which lets tests find
        // a post without knowing its id beforehand.
        Map<String, Object> node = (Map<String, Object>) read(path);
        assertEquals(1, node.size());
        return node.keySet().iterator().next();
    }

    private String sharedText() {
        // The share action starts a chooser, and the ACTION_SEND intent it wraps is read from
        // EXTRA_INTENT.
        Intent chooser = nextStarted(activity);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void listsAndAsksQuestions() {
        // Seeded before openQna, so it is present when the list first loads.
        question("q1", "bob", "Bob", "What is a matrix?", 1000);
        openQna();
        RecyclerView list = tab.findViewById(R.id.recyclerView);
        // The adapter holds one item more than there are questions: one question gives 2 items,
        // and the item at position 1 has view type 0.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(0, list.getAdapter().getItemViewType(1));

        // Whitespace-only text is rejected, so nothing is written under the user's questions.
        post(tab, R.id.question_text, "   ");
        assertEquals("Question text cannot be empty", latestToast());
        assertNull(read("users/" + me.userId + "/questions"));

        post(tab, R.id.question_text, "How do I invert it?");
        assertEquals("Question posted", latestToast());
        // A successful post clears the input field.
        assertEquals("", text(tab, R.id.question_text));
        assertEquals(3, list.getAdapter().getItemCount());
        // Questions are numbered from the oldest. The new one is Q2 and shows first; the seeded
        // one keeps Q1.
        assertEquals("Q2", text(row(tab, 0), R.id.queNo));
        assertEquals("How do I invert it?", text(row(tab, 0), R.id.question));
        assertEquals("Q1", text(row(tab, 1), R.id.queNo));
        assertEquals("What is a matrix?", text(row(tab, 1), R.id.question));

        // The user's copy holds exactly one key, the new question's id, which is then used to read
        // the group's copy.
        String qid = onlyKey("users/" + me.userId + "/questions/g1");
        assertEquals("How do I invert it?", read("questions/g1/" + qid + "/question"));
        assertEquals(me.userId, read("questions/g1/" + qid + "/postedById"));
        // Member counters are stored as strings and group totals as Long. With no total seeded, 2
        // matches the two questions listed.
        assertEquals("1", read("studyGroups/g1/members/" + me.userId + "/questionCount"));
        assertEquals("1", read("users/" + me.userId + "/studyGroups/g1/members/" + me.userId + "/questionCount"));
        assertEquals(2L, read("studyGroups/g1/questionCount"));
        Map<String, Object> notification = onlyNotification();
        assertEquals("question", notification.get("tag"));
        assertEquals(qid, notification.get("tagId"));
        assertEquals("New question posted in 'Algebra'", notification.get("title"));
    }

    @Test
    public void upvotesBookmarksSharesAndDeletesQuestions() {
        question("q1", "bob", "Bob", "What is a matrix?", 1000);
        openQna();
        // Seeded after the tab opened, so it arrives through the live list. Its time of 2000 is
        // newer than 1000, so it sits at row 0 and the seeded question moves to row 1.
        Question mine = question("q2", me.userId, "Ann", "Is 0 even?", 2000);
        // Uploads an image object and stores its download URL as imageUri, so the delete can be
        // checked to remove the stored object as well.
        StorageReference image = FirebaseStorage.getInstance().getReference("questionImages/g1/q2/pic");
        image.putBytes(new byte[]{1, 2, 3});
        idle();
        image.getDownloadUrl().addOnSuccessListener(uri -> put("questions/g1/q2/imageUri", uri.toString()));
        // The user's copy and a member count of "1" are seeded, so the delete can be seen to
        // remove the copy and count down to "0".
        put("users/" + me.userId + "/questions/g1/q2", mine);
        put("studyGroups/g1/members/" + me.userId + "/questionCount", "1");
        idle();
        View bobs = row(tab, 1);
        // The delete button is hidden on another member's question.
        assertEquals(View.GONE, bobs.findViewById(R.id.btn_delete).getVisibility());

        // The second tap on a freshly bound row must not add a duplicate: upvotedBy still holds
        // one id and the count stays 1.
        tap(bobs, R.id.btn_upvote);
        tap(row(tab, 1), R.id.btn_upvote);
        assertEquals(Arrays.asList(me.userId), read("questions/g1/q1/upvotedBy"));
        // The upvote is credited to the poster, under both the group's member node and the
        // poster's own copy.
        assertEquals("1", read("studyGroups/g1/members/bob/queUpvoteCount"));
        assertEquals("1", read("users/bob/studyGroups/g1/members/bob/queUpvoteCount"));
        assertEquals("1", text(row(tab, 1), R.id.noOfUpvotes));
        // Upvoting one's own question records nothing, neither an upvotedBy list nor a counter.
        tap(row(tab, 0), R.id.btn_upvote);
        assertNull(read("questions/g1/q2/upvotedBy"));
        assertNull(read("studyGroups/g1/members/" + me.userId + "/queUpvoteCount"));

        // Bookmarking adds the user to bookmarkedBy and swaps in the unbookmark button.
        // Unbookmarking removes the list and swaps the buttons back.
        tap(row(tab, 1), R.id.bookmark_btn);
        assertEquals(Arrays.asList(me.userId), read("questions/g1/q1/bookmarkedBy"));
        assertEquals(View.VISIBLE, row(tab, 1).findViewById(R.id.unbookmark_btn).getVisibility());
        tap(row(tab, 1), R.id.unbookmark_btn);
        assertNull(read("questions/g1/q1/bookmarkedBy"));
        assertEquals(View.VISIBLE, row(tab, 1).findViewById(R.id.bookmark_btn).getVisibility());

        tap(row(tab, 1), R.id.btn_share);
        // Share text is "Que: " plus the question, a blank line, then the footer string.
        assertEquals("Que: What is a matrix?\n\n" + context.getString(R.string.share_footer_msg), sharedText());

        tap(row(tab, 0), R.id.btn_delete);
        confirm();
        assertEquals("Question deleted", latestToast());
        assertNull(read("questions/g1/q2"));
        assertNull(read("users/" + me.userId + "/questions"));
        // The stored image is gone after the delete, so its download URL no longer resolves.
        assertFalse(image.getDownloadUrl().isSuccessful());
        // The member count goes from the seeded "1" to "0", and the group total falls to 1L, the
        // one question left.
        assertEquals("0", read("studyGroups/g1/members/" + me.userId + "/questionCount"));
        assertEquals(1L, read("studyGroups/g1/questionCount"));
        assertEquals("What is a matrix?", text(row(tab, 0), R.id.question));
    }

    @Test
    public void answersAQuestion() {
        question("q1", "bob", "Bob", "What is a matrix?", 1000);
        // Giving the question an image makes the image layout usable and puts the URI into the
        // answer's share text.
        put("questions/g1/q1/imageUri", "file:///sdcard/matrix.png");
        answer("a1", "bob", "Bob", "A grid of numbers", 1500);
        // A seeded count of 1, so the increment after posting can be seen as 2L.
        put("questions/g1/q1/answerCount", 1L);
        openQna();
        // The answers screen is pushed over the tab under the tag "FragmentAnswers".
        tap(row(tab, 0), R.id.view_answer_text);
        View answers = pushed("FragmentAnswers");
        assertEquals("What is a matrix?", text(answers, R.id.question));
        assertEquals("Bob", text(answers, R.id.postedBy));
        // The first tap on parent_layout hides the expanded question, so it starts shown, and a
        // second tap shows it again. idleFor gives the toggle a second to finish.
        tap(answers, R.id.parent_layout);
        idleFor(1000);
        assertEquals(View.GONE, answers.findViewById(R.id.expandedQuestion).getVisibility());
        tap(answers, R.id.parent_layout);
        idleFor(1000);
        assertEquals(View.VISIBLE, answers.findViewById(R.id.expandedQuestion).getVisibility());
        // Tapping the image opens ImageViewerActivity with the question's imageUri as "imagePath".
        tap(answers, R.id.image_layout);
        Intent viewer = nextStarted(activity);
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("file:///sdcard/matrix.png", viewer.getStringExtra("imagePath"));

        // Empty text is rejected, and nothing is written under the user's answers.
        post(answers, R.id.answer_text, "");
        assertEquals("Answer text cannot be empty", latestToast());
        assertNull(read("users/" + me.userId + "/answers"));

        post(answers, R.id.answer_text, "Rows and columns");
        assertEquals("Answer posted", latestToast());
        // Answers are numbered from the oldest too: the new one is A2 at row 0 and the seeded one
        // is A1 at row 1.
        assertEquals("A2", text(row(answers, 0), R.id.ansNo));
        assertEquals("Rows and columns", text(row(answers, 0), R.id.answer));
        assertEquals("A1", text(row(answers, 1), R.id.ansNo));
        String aid = onlyKey("users/" + me.userId + "/answers/g1");
        assertEquals("Rows and columns", read("answers/g1/q1/" + aid + "/answer"));
        assertEquals("1", read("studyGroups/g1/members/" + me.userId + "/answerCount"));
        assertEquals("1", read("users/" + me.userId + "/studyGroups/g1/members/" + me.userId + "/answerCount"));
        // The group total starts from nothing and becomes 1L. The question's own count goes from
        // the seeded 1 to 2L.
        assertEquals(1L, read("studyGroups/g1/answerCount"));
        assertEquals(2L, read("questions/g1/q1/answerCount"));
        Map<String, Object> notification = onlyNotification();
        // An answer notification carries the question's id as tagId.
        assertEquals("answer", notification.get("tag"));
        assertEquals("q1", notification.get("tagId"));

        // The same upvote rules as for questions: hidden delete on another's answer, credit to the
        // poster on both paths, and nothing recorded for one's own answer.
        assertEquals(View.GONE, row(answers, 1).findViewById(R.id.btn_delete).getVisibility());
        tap(row(answers, 1), R.id.btn_upvote);
        assertEquals(Arrays.asList(me.userId), read("answers/g1/q1/a1/upvotedBy"));
        assertEquals("1", read("studyGroups/g1/members/bob/ansUpvoteCount"));
        assertEquals("1", read("users/bob/studyGroups/g1/members/bob/ansUpvoteCount"));
        assertEquals("1", text(row(answers, 1), R.id.noOfUpvotes));
        tap(row(answers, 0), R.id.btn_upvote);
        assertNull(read("answers/g1/q1/" + aid + "/upvotedBy"));

        tap(row(answers, 1), R.id.btn_share);
        // Answer share text holds the question, its image URI, then "Ans: " and the answer text,
        // before the footer.
        assertEquals("Que: What is a matrix?\n\nfile:///sdcard/matrix.png\nAns: A grid of numbers\n\n" + context.getString(R.string.share_footer_msg),
                sharedText());

        tap(row(answers, 0), R.id.btn_delete);
        confirm();
        assertEquals("Answer deleted", latestToast());
        assertNull(read("answers/g1/q1/" + aid));
        assertNull(read("users/" + me.userId + "/answers"));
        assertEquals("0", read("studyGroups/g1/members/" + me.userId + "/answerCount"));
        // The deletion brings the group total to 0L and the question's count back to 1L. The
        // answers list holds only the one answer, so unlike the question list it has no extra
        // item.
        assertEquals(0L, read("studyGroups/g1/answerCount"));
        assertEquals(1L, read("questions/g1/q1/answerCount"));
        assertEquals(1, ((RecyclerView) answers.findViewById(R.id.recyclerView)).getAdapter().getItemCount());

        // Going back removes the answers screen, and the question row shows the count it now has.
        back();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("FragmentAnswers"));
        assertEquals("1", text(row(tab, 0), R.id.answerCount));
    }

    @Test
    public void repliesToAQuestionAndToAnAnswer() {
        question("q1", "bob", "Bob", "What is a matrix?", 1000);
        answer("a1", "bob", "Bob", "A grid of numbers", 1500);
        openQna();
        // Replying to a question pushes "FragmentQnAReplies", which shows the question text as
        // parentText.
        tap(row(tab, 0), R.id.btn_reply);
        View replies = pushed("FragmentQnAReplies");
        assertEquals("What is a matrix?", text(replies, R.id.parentText));
        post(replies, R.id.reply_text, "Good one");
        assertEquals("Reply posted", latestToast());
        assertEquals("Good one", text(row(replies, 0), R.id.replyMessage));
        // Replies are stored under qnaReplies/g1 keyed by the parent's id, here the question q1.
        // The user's copy is keyed by the reply id alone.
        String rid = onlyKey("qnaReplies/g1/q1");
        assertEquals("Good one", read("users/" + me.userId + "/qnaReplies/g1/" + rid + "/replyMessage"));
        assertEquals("1", read("studyGroups/g1/members/" + me.userId + "/qnaReplyCount"));
        assertEquals("1", read("users/" + me.userId + "/studyGroups/g1/members/" + me.userId + "/qnaReplyCount"));
        assertEquals(1L, read("questions/g1/q1/replyCount"));
        Map<String, Object> notification = onlyNotification();
        assertEquals("question_reply", notification.get("tag"));
        // The notification targets the question's poster, and its title names the replier.
        assertEquals("bob", notification.get("targetUserId"));
        assertEquals("Ann replied to your question", notification.get("title"));
        back();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("FragmentQnAReplies"));
        assertEquals("1", text(row(tab, 0), R.id.replyCount));

        // Clears the first notification so onlyNotification checks only the next one.
        put("notifications", null);
        tap(row(tab, 0), R.id.view_answer_text);
        // Opens the answers for q1 and replies to the seeded answer a1 at row 0.
        tap(row(pushed("FragmentAnswers"), 0), R.id.btn_reply);
        replies = pushed("FragmentQnAReplies");
        assertEquals("A grid of numbers", text(replies, R.id.parentText));
        post(replies, R.id.reply_text, "Thanks");
        // Answer replies live under the answer's id. The notification carries the question as
        // tagId and the answer as childTagId.
        assertEquals("Thanks", read("qnaReplies/g1/a1/" + onlyKey("qnaReplies/g1/a1") + "/replyMessage"));
        assertEquals(1L, read("answers/g1/q1/a1/replyCount"));
        notification = onlyNotification();
        assertEquals("answer_reply", notification.get("tag"));
        assertEquals("q1", notification.get("tagId"));
        assertEquals("a1", notification.get("childTagId"));
        back();
        // After each back the parent list shows the new reply count, until the tab's question list
        // is visible again.
        assertEquals("1", text(row(pushed("FragmentAnswers"), 0), R.id.replyCount));
        back();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("FragmentAnswers"));
        assertTrue(tab.findViewById(R.id.recyclerView).isShown());
    }

    @Test
    public void attachesImagesFromGalleryAndCamera() throws Exception {
        question("q1", "bob", "Bob", "What is a matrix?", 1000);
        openQna();
        // Storage and camera permissions are granted, so the image icons go straight to their
        // pickers.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        File picture = new File(context.getFilesDir(), "picked.png");
        // A small 8 by 8 PNG stands in as the picked image. Its bytes are later compared with what
        // was uploaded.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", picture);

        // The gallery icon starts an ACTION_PICK for a result, and the file Uri is returned as the
        // chosen image.
        tap(tab, R.id.image_icon);
        IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle();
        // linLayout showing means a picked image is waiting to be attached to the next post.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.linLayout).getVisibility());
        post(tab, R.id.question_text, "See the picture");
        String qid = onlyKey("users/" + me.userId + "/questions/g1");
        // The upload lands under questionImages/g1/<question id>/ with the picked file's exact
        // bytes, and the preview hides after posting.
        assertStored("questionImages/g1/" + qid + "/", (String) read("questions/g1/" + qid + "/imageUri"), picture);
        assertEquals(View.GONE, tab.findViewById(R.id.linLayout).getVisibility());

        // The new question now fills row 0, so the seeded one is at row 1.
        tap(row(tab, 1), R.id.view_answer_text);
        View answers = pushed("FragmentAnswers");
        installCamera();
        tap(answers, R.id.camera_icon);
        IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
        // Writes the picture to the EXTRA_OUTPUT Uri, as a camera app would, before returning the
        // camera result.
        try (OutputStream out = context.getContentResolver().openOutputStream(shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(Files.readAllBytes(picture.toPath()));
        }
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, null);
        idle();
        // A camera result starts a crop activity. A real CropImageActivity is run on that intent
        // and its result is handed back to the activity.
        IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        shadowOf(activity).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        idle();
        assertEquals(View.VISIBLE, answers.findViewById(R.id.linLayout).getVisibility());
        post(answers, R.id.answer_text, "Like this");
        String aid = onlyKey("users/" + me.userId + "/answers/g1");
        // The stored answer image is compared with the cropped file named in the crop result, not
        // with the original picture.
        File cropped = new File(Uri.parse(shadowOf(cropper).getResultIntent().getDataString()).getPath());
        assertStored("answerImages/g1/" + aid + "/", (String) read("answers/g1/q1/" + aid + "/imageUri"), cropped);

        tap(row(answers, 0), R.id.btn_reply);
        View replies = pushed("FragmentQnAReplies");
        tap(replies, R.id.image_icon);
        gallery = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle();
        post(replies, R.id.reply_text, "Nice");
        String rid = onlyKey("qnaReplies/g1/" + aid);
        // Reply images go under qnaReplyImages/g1/ keyed by the parent answer's id.
        assertStored("qnaReplyImages/g1/" + aid + "/", (String) read("qnaReplies/g1/" + aid + "/" + rid + "/imageUri"), picture);
    }

    @Test
    public void cancelledCropLeavesNoPictureOnTheNextQuestion() throws Exception {
        openQna();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        File picture = new File(context.getFilesDir(), "picked.png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", picture);
        // The first question is posted with a gallery image attached.
        tap(tab, R.id.image_icon);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle();
        post(tab, R.id.question_text, "See the picture");

        installCamera();
        // The camera returns OK, but the crop that follows is cancelled, so no new image is
        // chosen.
        tap(tab, R.id.camera_icon);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        idle();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
        // The preview stays hidden after the cancelled crop.
        assertEquals(View.GONE, tab.findViewById(R.id.linLayout).getVisibility());
        post(tab, R.id.question_text, "No picture now");
        // Only the question posted with the picture has an imageUri, so the earlier image was not
        // reused for the second post.
        for (Object posted : ((Map<String, Object>) read("questions/g1")).values()) {
            Map<?, ?> question = (Map<?, ?>) posted;
            assertEquals(question.get("question").equals("See the picture"), question.get("imageUri") != null);
        }
    }

    @Test
    public void closedQnaScreensStopFollowingTheirLists() {
        question("q1", "bob", "Bob", "What is a matrix?", 1000);
        answer("a1", "bob", "Bob", "A grid of numbers", 1500);
        openQna();
        // Opens the answers and then the replies, keeps each list, and backs out of both screens.
        tap(row(tab, 0), R.id.view_answer_text);
        tap(row(pushed("FragmentAnswers"), 0), R.id.btn_reply);
        RecyclerView replies = pushed("FragmentQnAReplies").findViewById(R.id.recyclerView);
        back();
        RecyclerView answers = pushed("FragmentAnswers").findViewById(R.id.recyclerView);
        back();
        RecyclerView questions = tab.findViewById(R.id.recyclerView);
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // Switching the pager to item 3 moves away from the Q & A tab.
        pager.setCurrentItem(3, false);
        idle();
        // New questions, an answer and a reply are written only after the screens closed and the
        // tab was left.
        question("q2", "bob", "Bob", "What is a vector?", 1800);
        question("q3", "bob", "Bob", "What is a scalar?", 1900);
        answer("a2", "bob", "Bob", "Rows and columns", 1600);
        put("qnaReplies/g1/a1/r1", new Reply("Bob", 1700, "Yes", "bob", "a1", "g1"));
        idle();
        // The kept lists are unchanged: one question plus the extra item, one answer, no replies.
        assertEquals(2, questions.getAdapter().getItemCount());
        assertEquals(1, answers.getAdapter().getItemCount());
        assertEquals(0, replies.getAdapter().getItemCount());
        // Back on tab 1, the QuestionsFragment's list shows all three questions plus the extra
        // item, 4 in all.
        pager.setCurrentItem(1, false);
        idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof QuestionsFragment) {
                assertEquals(4, ((RecyclerView) fragment.getView().findViewById(R.id.recyclerView)).getAdapter().getItemCount());
            }
        }
    }

    /** The download URL names an object under folder whose file holds the given file's bytes. */
    private static void assertStored(String folder, String url, File expected) throws Exception {
        // The last path segment is the object path and has to start with folder. The URL's path is
        // then read as a local file and compared byte for byte with expected.
        Uri uri = Uri.parse(url);
        assertTrue(uri.getLastPathSegment(), uri.getLastPathSegment().startsWith(folder));
        assertTrue(Arrays.equals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(new File(uri.getPath()).toPath())));
    }
}
