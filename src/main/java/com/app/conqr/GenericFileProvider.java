package com.app.conqr;

import androidx.core.content.FileProvider;

/*This class uses FileProvider to provide access to files using content
Uris
 */
public class GenericFileProvider extends FileProvider
{
}
