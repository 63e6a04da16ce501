package com.obterel.javaclient;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivilegedAction;

/**
 * Copies a classpath resource to targetPath, run as a privileged action.
 */
final class ResourceExtractor implements java.security.PrivilegedAction {
	final String targetPath;
	final String resourceName;

	ResourceExtractor(String targetPath, String resourceName) {
		this.targetPath = targetPath;
		this.resourceName = resourceName;
	}

	public Object run() {
		return copyResource();
	}

	public Void copyResource() {
		File targetFile = new File( targetPath );
		try (InputStream in = Dialogs.class.getResourceAsStream( resourceName );
		     OutputStream out = new BufferedOutputStream( new FileOutputStream(
			targetFile ) )) {
			int nRead;
			byte[] data = new byte[ 2048 ];

			// Reads in 2048-byte chunks until read returns 0 or less.
			while ( (nRead = in.read( data )) > 0) {
				out.write( data, 0, nRead );
			}

			out.flush();
		} catch (Exception e) {
			// A missing resource or a failed copy leaves no target file, so the caller sees it
			// absent; the streams are closed either way.
			targetFile.delete();
		}

		return null;
	}
}
