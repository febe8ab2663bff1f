/*
 * Walks the ingest directory and hands each subdirectory that maps to a known collection to a
 * JETLUploadController for upload. A triplestore connection and an SRB file system are opened once
 * at the start and shared by every controller. Each directory's collection name is looked up
 * through TriplestoreOperations and then resolved to the collection ARK. Both connections are
 * closed in the finally block, whether the run ends normally or by an exception.
 */
package edu.ucsd.library;

import edu.sdsc.grid.io.srb.SRBFileSystem;
import edu.ucsd.itd.dams.utilities.share.TripleStoreUtils;
import edu.ucsd.library.resources.ARKMinter;
import edu.ucsd.library.resources.SRBSystem;
import edu.ucsd.library.resources.TripleStoreConnection;
import edu.ucsd.library.util.FileUtils;
import edu.ucsd.library.utils.TriplestoreOperations;
import edu.ucsd.library.xdre.triplestore.TripleStore;
import edu.ucsd.library.xdre.triplestore.TripleStoreException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class AutoJETL {
	private static Logger log = Logger.getLogger(AutoJETL.class);
	/**
	 * Base directory whose subdirectories are matched against the triplestore's collection list.
	 */
	public final static String INGEST_DIRECTORY = "C:\\jetl_test";
	private static TripleStore ts;
	private static TriplestoreOperations tsOperations;

	public static void main(String[] args) {
		SRBFileSystem srb = null;
		TripleStore ts = null;
		try {
			TripleStoreUtils tsUtils = null;

                        ts = TripleStoreConnection.getTripleStore();
			tsUtils = new TripleStoreUtils(ts, "ts/test");
			tsOperations = new TriplestoreOperations(ts);
			srb = SRBSystem.getSRBFileSystem();

			String username = "";
	        String password = "";
	        String arkMinterUrl = "http://minter.example/nd/noidu_bd?mint+1";
	        String authFormUrl = "https://minter.example/kb/customForm/j_security_check";

			// auto upload will default to single object upload for most images of a collection
			int uploadType = 0;

			// TODO: will need to make this a parameter
			// auto upload will default to only upload certain file extensions
			String fileFilter = "*.*";

			ARKMinter arkMinter = new ARKMinter(arkMinterUrl, authFormUrl, username, password);

			// get contents of collection file directory
			ArrayList dirList = new ArrayList();
			// The listing is built from the base directory and the collection names held in the
			// triplestore; entries are cast to File below.
			dirList = FileUtils.getCollectionDirListing(new File(INGEST_DIRECTORY), tsOperations.getCollectionList());

			// loop through list of parent directories
			for (int i=0; i < dirList.size(); i++) {
				File dir = (File)dirList.get(i);

				String collectionName = tsOperations.getCollection(dir.getAbsolutePath());
				String collectionId = tsOperations.getCollectionArk(collectionName);

				// A directory whose collection has no ARK is logged and skipped, and the loop
				// moves on to the next directory.
				if (collectionId == null) {
					log.error("Unable to find associated collection for " + dir.getAbsolutePath() + ".  Aborting upload of " + dir.getAbsolutePath());
				} else {
					List<String> fileList = new ArrayList<String> ();
	
					// The directory path itself is the only entry; expanding it into files is left
					// to the organizer inside the controller.
					fileList.add(dir.getAbsolutePath());
	
					JETLUploadController uploadController = new JETLUploadController(srb, tsUtils.getTripleStore(), tsUtils.getTripleStoreName(), fileList, uploadType, collectionId, arkMinter, fileFilter);
					// An exception from execute reaches the outer catch, which ends the whole run,
					// so later directories are not uploaded.
					uploadController.execute();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The two closes sit in separate try blocks so that a failure closing the triplestore
			// still lets the SRB connection close.
			try {
				if (ts != null) {
					ts.close();
				}
			} catch (TripleStoreException e) {
				e.printStackTrace();
			}
			try {
				if (srb != null) {
					srb.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

}
