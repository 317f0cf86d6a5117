package solberel.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 *  A helper class to deal with URL files.
 **/
public class URLUtil {

	/*
	 *  size of the buffer to copy url content to file
	 */
	private static int BUFFER_SIZE = 2048;

    /*
     * map used to keep track of unexpanded files
     */
    private static Map unexpandedMap = Collections.synchronizedMap(new HashMap());


	/**
	 *  generate a "directory" version of a URL.
	 *
	 * @param url Url to generate directory of.
	 * @param deploymentOrigin String representing the url path.
	 * @return url directory file
	 * @throws Exception
	 *
	 */
	public static URL generateURLDirectory(URL url, String deploymentOrigin) throws Exception {

		String urlString = url.toString();

        String urlDirectoryString = null;

        if(urlString.equals(deploymentOrigin)) {
            // When the URL itself is the deployment origin, keep everything up to and including
            // its last slash, so "file:/a/b/app.war" becomes "file:/a/b/"; a URL with no slash
            // leaves an empty string and the URL constructor throws.
            urlDirectoryString = urlString.substring(0, urlString.lastIndexOf("/") + 1);
        }
        else {
            // Otherwise the directory comes from the deployment origin, not from the URL; a null
            // origin throws here.
            urlDirectoryString = deploymentOrigin.substring(0, deploymentOrigin.lastIndexOf("/") + 1);
        }

   		return new URL(urlDirectoryString);

	}

	/**
	 * get a nice encoded file name from this URL.
	 *
	 * @param url URL of file to encode
	 * @return file name for this URL
	 */
	public static String getFileName(URL url) {

		// Only the path part of the URL is used, so two URLs that differ only in host or protocol
		// map to the same local name.
		return FileUtils.encode(url.getFile());

	}


	/**
	 * make an expanded copy of the webapp using at temporary directory and the tmp
     * directory substructure.
	 *
	 * @param url URL of the file to get an expanded file for.
	 * @param temporaryDirectory
     *            the root temporary directory to put the temporary files in
	 * @return top-level directory of expanded web application
	 */
	public static File makeExpandedLocalCopy(URL url, String temporaryDirectory) throws IOException {

	   File expandedDir = null;
  	   // A file URL is expanded in place from its own path, with no local copy made first.
  	   if(url.getProtocol().equals("file")) {
          	           File webappWarFile = new File(url.getFile());

           expandedDir =
               makeExpandedCopy(webappWarFile, temporaryDirectory);
	   }
	   else {
           File webappWarFile =
	   	    makeLocalCopy(url, temporaryDirectory);

           expandedDir =
	   	    makeExpandedCopy(webappWarFile, temporaryDirectory);
       }
       return expandedDir;

   }


	/**
	 * Expands a jar into a directory under the temporary root and records which archive it came
	 * from. The directory name adds the canonical-path hash, so archives with the same name in
	 * different folders get separate directories.
	 */
	public static File makeExpandedCopy(File file, String temporaryDirectory) throws IOException{

 	           File expandedDir = new File(temporaryDirectory,
                                       file.getName() +
                                       getUniqueFileHashCode(file));

                long warModTime = 0;

                // The recorded identifier is read only when the directory exists; otherwise it
                // stays 0 and the archive is always expanded.
                if(expandedDir.exists()) {
                    warModTime = readLastModified(file, temporaryDirectory);
                }

        /*
            make sure
                1) the expanded dir hasn't been deleted
                2) the jar file hasn't been modified since last expansion
        */
		if(!expandedDir.exists() || (warModTime != getUniqueFileIdentifier(file))) {

                   /*
                    If the expanded dir still exists, get rid of it's contents
                    before copying new ones in.
                    */
                   if(expandedDir.isDirectory()) {
                       // Old contents are removed first so entries deleted from the archive do not
                       // survive into the new expansion.
                       FileUtils.deleteDirectory(expandedDir);
                   }
                   else {
                       expandedDir.delete();
                   }

                   //copy it into the expandedDirFile.
                   JarUtils.expandJar(file, expandedDir);

                   //keep track of the last modified date of the war file in order to determine
                   //when the user has made a change to the war file.
                   writeLastModified(file.lastModified(), file, temporaryDirectory);
		}

        // Recorded even when the expansion was reused, so the lookup by expanded directory works
        // after every call.
        unexpandedMap.put(expandedDir, file);

		return expandedDir;
	}


     /**
     *  get the unexpanded file from a key of the expanded dir
     *
     *  @param expandedFile the expanded tmp file
     *  @return the web app war file
     */
    public static File getUnexpandedFile(File expandedFile) {
        // Returns null for a directory not produced by makeExpandedCopy in this JVM, since the map
        // is only held in memory.
        return (File)unexpandedMap.get(expandedFile);
    }

	/**
	 * make a local copy of the file at the given url.
     * return the new local file.
	 *
	 * @param url URL of file to copy.
	 * @param temporaryDirectory
     *            the root temporary directory to put the temporary files in
	 * @return copy of the file at the given url into the current temporary
     *         directory.
	 */
	public static File makeLocalCopy(URL url, String temporaryDirectory) throws IOException {

		InputStream inputStream = null;
		FileOutputStream fileOutputStream = null;
		File tempWebAppWarFile = null;
        try {
			URLConnection connection = url.openConnection();
            // Caches are turned off so the modification time and content come from the source, not
            // from a cached copy.
            connection.setUseCaches(false);
            //get the last modified date associated with this url
            long webModTime = connection.getLastModified();

            //if the mod time was not found earlier (returned 0) but the protocol is file at this point,
            //then at the very least, we should be able to get it via File.lastModified method
            if(webModTime == 0) {
                // Only file URLs get this fallback; other protocols that report 0 keep 0.
                if(url.getProtocol().equals("file")) {
                    File urlFile = new File(url.getFile());
                    webModTime = urlFile.lastModified();
                }
            }

			// Create temp file.
			tempWebAppWarFile = new File(temporaryDirectory,
                                getFileName(url));

            long modTime = 0;

            // The stored value is read but the check below compares the local file against the
            // connection time instead.
            if(tempWebAppWarFile.exists()) {
                modTime = readLastModified(tempWebAppWarFile, temporaryDirectory);
            }

            /*
             Re-create the local copy if it is missing or its identifier
             differs from the time obtained from the connection.
            */
            if(!tempWebAppWarFile.exists() || (getUniqueFileIdentifier(tempWebAppWarFile) != webModTime)) {

     			// Connecting opens the resource only when a new copy is needed; the time above was
     			// read earlier from the same connection.
     			connection.connect();

     			// Copy resource to local file
     			inputStream = connection.getInputStream();
            	fileOutputStream = new FileOutputStream(tempWebAppWarFile);

            	int length = -1;
            	byte[] buffer = new byte[BUFFER_SIZE];
            	// Streams in chunks of BUFFER_SIZE so large archives are not held in memory at
            	// once.
            	while ((length = inputStream.read(buffer)) != -1) {
                	fileOutputStream.write(buffer, 0, length);
            	}

                //store the last modified date in some meta-dat
                writeLastModified(webModTime, tempWebAppWarFile, temporaryDirectory);
            }

		} finally {
			// Both streams are closed even if copying fails, so the temporary file is not held
			// open.
			if (inputStream != null) {
				inputStream.close();
			}
			if (fileOutputStream != null) {
				fileOutputStream.close();
			}
		}

		return tempWebAppWarFile;
	}
	/**
	 * get a path to a file in a zip file pointed at by this url
	 * @param url URL of a zip file to get the route from
	 * @param fileName the name of the file to get URL for
	 * @param temporaryDirectory
     *            the root temporary directory to put the temporary files in
	 */
	public static URL getNestedFile(URL url, String fileName, String temporaryDirectory) throws IOException {

		// access the local copy of the url
		// but check if we have one cached
		File urlFile = new File(url.getFile());
		// A URL whose path names an existing local file is used directly; otherwise a local copy
		// is fetched first.
		if (!urlFile.exists()) {
			urlFile = makeLocalCopy(url, temporaryDirectory);
		}

		// Now that we have a legitimate local file,
		// get a file to put this from the zip file.

		String newFile = FileUtils.encode(urlFile.getName() + getUniqueFileHashCode(urlFile) + "_" + fileName);
		// The name joins the archive name, its path hash and the entry name, so the same entry
		// from different archives gets separate files.
		File newUrlFile = new File(temporaryDirectory, newFile);

        long modTime = 0;

        if(newUrlFile.exists()) {
           modTime = readLastModified(newUrlFile, temporaryDirectory);
        }

        /*
         If the last modified date written out to the temporary
         directory is different from the last modified date of the
         jar file, then we need to create a copy of the
         nested file.
        */
		if(!newUrlFile.exists() || (modTime != getUniqueFileIdentifier(urlFile))) {
			// write file to local copy.

			InputStream inputStream = null;
			FileOutputStream fileOutputStream = null;
			JarFile zipFile = null;

            try {
				zipFile = new JarFile(urlFile);

				// getEntry returns null for a missing entry; the next line then fails instead of
				// producing an empty file.
				ZipEntry zipEntry = zipFile.getEntry(fileName);
				// write the nested file to local copy
				inputStream = zipFile.getInputStream(zipEntry);
				fileOutputStream = new FileOutputStream(newUrlFile);
				int length = -1;
				byte[] buffer = new byte[BUFFER_SIZE];
				while ((length = inputStream.read(buffer)) != -1) {
					fileOutputStream.write(buffer, 0, length);
				}
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
                if (zipFile != null) {
                    zipFile.close();
                }
            }

            //store the last modified date in some meta-dat
            writeLastModified(urlFile.lastModified(), newUrlFile, temporaryDirectory);
		}

        URL newFileURL = null;

        //on Windows, point at an expanded copy of the nested file
        if(File.separatorChar == '\\')
        {
            // On Windows the extracted entry is itself expanded as an archive and the URL points
            // at that directory instead of the file.
            File expandedDir = makeExpandedCopy(newUrlFile, temporaryDirectory);
            newFileURL = expandedDir.getCanonicalFile().toURL();
        }
        else
        {
            newFileURL = newUrlFile.getCanonicalFile().toURL();
        }

		return newFileURL;
	}





	/**
	 * To determine if a URL Connection was modified, we store the last modified date in the temporary directory and read from it as needed
	 * @param tempFile java.io.File object for which to get last modified date.
	 * @param temporaryDirectory
     *            the root temporary directory to put the temporary files in
	 * @return last modifed date of the file.
	 * @throws java.io.IOException
	 */
	private static long readLastModified(File tempFile, String temporaryDirectory) throws IOException{

		long lastModified = 0;

		// The ".lm" side file is named after the file plus its canonical-path hash, matching the
		// name written by writeLastModified.
		File lastModifiedFile = new File(temporaryDirectory, tempFile.getName() + getUniqueFileHashCode(tempFile) + ".lm");

		if(lastModifiedFile.exists()) {

			BufferedReader reader = null;

			try {

				reader = new BufferedReader(new FileReader(lastModifiedFile));

				String tempString = reader.readLine();
				// Only the first line is read; an empty or non-numeric file makes parseLong throw.
				lastModified = Long.parseLong(tempString);
			}
			finally {
				if(reader != null) {
					reader.close();
				}
			}
		}
		return lastModified;
	}


    /**
     * To determine if a URL Connection was modified, we store the last modified date in the temporary directory and read from it as needed
     */
    private static void writeLastModified(long lastModified, File tempFile, String temporaryDirectory) throws IOException{
        // The file length is added so the stored number matches getUniqueFileIdentifier: a time of
        // 1000 and a length of 50 store 1050.
        lastModified += tempFile.length();

        //store the last modified date in some meta-dat
        File lastModifiedFile = new File(temporaryDirectory, tempFile.getName() + getUniqueFileHashCode(tempFile) + ".lm");

        PrintWriter writer = null;
        try{
            writer = new PrintWriter(new FileWriter(lastModifiedFile));
            writer.println(lastModified);
        }
        finally{
            if(writer != null){writer.close();}
        }
    }

    /**
     * Returns a unique Long based on a file's canonical path.
     * This is used as an identifier for the zipped war/jar/ear file
     *
     * @param f
     * @return unique Long based on a file's canonical path
     */
    public static long getUniqueFileHashCode(File f)
    {
        try {
            // Path strings hash to an int, so two paths can collide; the value is widened to long.
            return f.getCanonicalPath().hashCode();
        }
        catch (Exception e) {}
        // 0 is returned when the canonical path cannot be resolved, so all such files share one
        // suffix.
        return 0;
    }

    /**
     * Returns a number that combines the length with the last modified date
     * of the file.  This is used to figure out if a file has changed.
     *
     * @param f
     * @return unique Long based on a file's last mod date and len
     */
    public static long getUniqueFileIdentifier(File f)
    {
        // Sum of time and length: a file changed to a new length with the same time still differs,
        // but different pairs with the same sum look unchanged.
        return f.lastModified() + f.length();
    }

    /**
     *  adds a "/" to the given uri if it does not end with a separator
     *  or a .jar, .rar or .war extension
     */
    public static String uriSlash(String uri)
    {
        // Archive names are left as is so they still name a file rather than a directory.
        if(!uri.endsWith("/") && 
           !uri.endsWith("\\") &&
           !uri.endsWith(".jar") && 
           !uri.endsWith(".rar") && 
           !uri.endsWith(".war"))
        {
            return uri + "/";
        }
        else
        {
            return uri;
        }

    }
}
