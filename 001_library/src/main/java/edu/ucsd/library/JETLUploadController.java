/*
 * Uploads files to SRB and records them in a triplestore, grouping each upload task's component
 * files under one object ARK. execute takes tasks from UploadTaskOrganizer and works in two
 * passes. The first pass asks each component's UploadTaskHandler whether the file was loaded
 * before, reusing that object ARK and checking component order. The second pass uploads the new
 * components under that ARK, or under a freshly minted one, and adds object-level RDF for complex
 * objects. The srb and tsUtils fields are replaced on connection errors, and the replacements are
 * pushed into the handler through its setters before it is retried.
 */
package edu.ucsd.library;

import edu.sdsc.grid.io.srb.SRBException;
import edu.sdsc.grid.io.srb.SRBFileSystem;
import edu.ucsd.itd.dams.utilities.share.TripleStoreUtils;
import edu.ucsd.library.jetl.UploadTaskHandler;
import edu.ucsd.library.jetl.organizer.Pair;
import edu.ucsd.library.jetl.organizer.UploadTask;
import edu.ucsd.library.jetl.organizer.UploadTaskOrganizer;
import edu.ucsd.library.resources.ARKMinter;
import edu.ucsd.library.resources.SRBSystem;
import edu.ucsd.library.resources.TripleStoreConnection;
import edu.ucsd.library.xdre.triplestore.TripleStore;
import edu.ucsd.library.xdre.triplestore.TripleStoreException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Initiate the upload of the given files
 */
public class JETLUploadController {

	private static Logger log = Logger
			.getLogger(JETLUploadController.class);

	private SRBFileSystem srb = null;
	private TripleStoreUtils tsUtils = null;
	private List<String> fileList = null;
	private String fileFilter = null;
	private int uploadType = 0;
	private String collectionId = null;

	private ARKMinter arkMinter = null;

	/**
	 * Base constructor, which wraps the store and its name in a new TripleStoreUtils; collectionId
	 * and fileFilter stay null unless a longer form sets them.
	 */
	public JETLUploadController (SRBFileSystem srb, TripleStore ts, String tsName, List<String> fileList, int uploadType, ARKMinter arkMinter) {
		this.srb = srb;
		this.tsUtils = new TripleStoreUtils(ts, tsName);
		this.fileList = fileList;
		this.uploadType = uploadType;
		this.arkMinter = arkMinter;
	}

	public JETLUploadController (SRBFileSystem srb, TripleStore ts, String tsName, List<String> fileList, int uploadType, ARKMinter arkMinter, String fileFilter) {
		this(srb, ts, tsName, fileList, uploadType, arkMinter);
		this.fileFilter = fileFilter;
	}

	public JETLUploadController (SRBFileSystem srb, TripleStore ts, String tsName, List<String> fileList, int uploadType, String collectionId, ARKMinter arkMinter) {
		this(srb, ts, tsName, fileList, uploadType, arkMinter);
		this.collectionId = collectionId;
	}

	/**
	 * Full form used by both entry points; it chains through the collectionId constructor and then
	 * sets the filter.
	 */
	public JETLUploadController (SRBFileSystem srb, TripleStore ts, String tsName, List<String> fileList, int uploadType, String collectionId, ARKMinter arkMinter, String fileFilter) {
		this(srb, ts, tsName, fileList, uploadType, collectionId, arkMinter);
		this.fileFilter = fileFilter;
	}

	/**
	 * Returns the success flag of the last step that ran, not a combined result for all tasks, so
	 * an earlier failure can be hidden by a later success.
	 */
	public boolean execute () throws Exception {
		UploadTaskHandler uploadHandler = null;
		UploadTaskOrganizer taskOrganizer = null;

		Pair uploadFile = null;
		UploadTask uploadTask = null;

		boolean successful = false;
		
		taskOrganizer = new UploadTaskOrganizer(fileList, uploadType, fileFilter);
		String ark = null;
		// loop through list of uploads and execute them one at a time
		int objCounter = 0;
		while (taskOrganizer.hasNext()) {
			// The object ARK is reset for every task, so each task gets its own previously found
			// or newly minted ARK.
			ark = null;
			uploadTask = taskOrganizer.next();
			// group complex object files together
			List<Pair> objContents = uploadTask.generateTasks();

			String subjectURI = null;
			int objSize = objContents.size();
            // A slot stays null when its file was already loaded, and the second pass skips null
            // slots.
            UploadTaskHandler[] uploadHandlers = new UploadTaskHandler[objSize];
			for (int i=0; i<objSize; i++) {
				uploadFile = objContents.get(i);
				uploadHandler = new UploadTaskHandler(uploadFile.getKey(), uploadFile.getValue(), collectionId, srb, tsUtils);
				int numTry = 0;
	            successful = false;
	            // The post-increment allows at most three attempts, since numTry values 0, 1 and 2
	            // pass the test and 3 fails it.
	            while (!successful && (numTry++)<3) {
            		try {
            			subjectURI = uploadHandler.isFileLoaded();
            			successful = true;
    					if (subjectURI != null && subjectURI.length() > 0) {
    						// making sure all of the order of files is the same as the last times loading
    						String subId = TripleStoreUtils.getSubjectIdFromUrl(subjectURI);
    						// The first ten characters of the subject id are taken as the object
    						// ARK, and every earlier-loaded component of the task must share them.
    						if (ark == null) {
    							ark = subId.substring(0, 10);
    						} else if (!ark.equals(subId.substring(0, 10))) {
	    						String eMessage = "Content files group with object " + uploadFile.getValue()
									+ " have being loaded in " + ark + " and " + subId.substring(0, 10);
								throw new Exception(eMessage);
    						}
    						// Component order is checked by suffix: the file at index 2 must have
    						// a subject id ending in "3". Index 0 is not checked.
    						if (i>0 && !(subId.endsWith(String.valueOf(i+1)))) {
    							String eMessage = objContents.get(i).getValue() + " had ingested with " + subjectURI
    									+ " and has conflick order " + (i+1);
    							log.info(eMessage);
								throw new Exception(eMessage);
    						}
							String message = "File " + uploadFile.getValue() + " were ingested into DAMS previously with URI " + subjectURI;
							log.info(message);
							System.out.println(message);
    					} else {
    						uploadHandlers[i] = uploadHandler;
    					}
            		} catch (Exception e) {
            			e.printStackTrace();
            			renewTripleStore();
            			uploadHandler.setTsUtils(tsUtils);
					}
	            }
			}
				for (int i=0; i<objContents.size(); i++) {
					successful = false;
					int numTry =0;
					uploadHandler = uploadHandlers[i];
					if (uploadHandler != null) {
						// The minter is called only when no component had been loaded before, and
						// at most once per task.
						if (ark == null) {
							ark = arkMinter.mintArk();
						}
						uploadHandler.setSubjectId(ark);
						uploadHandler.setSrb(srb);
						uploadHandler.setTsUtils(tsUtils);
		                // A false return or any exception causes another attempt. Triplestore and
		                // SRB errors first reconnect the failing service, while other exceptions
		                // are only logged.
		                while (!successful && (numTry++)<3) {
		                	try {
								successful = uploadHandler.execute();
							} catch (TripleStoreException e) {
								e.printStackTrace();
    							renewTripleStore();
    							uploadHandler.setTsUtils(tsUtils);
							} catch (SRBException e) {
								e.printStackTrace();
	                    		renewSRB();
	                    		uploadHandler.setSrb(srb);
							} catch (Exception e) {
								e.printStackTrace();
                                log.error(e.getMessage());
							}
		                }
						// execute() returns true if upload is successful
						if (i==0) {
							if ((uploadTask.getComponentsCount() > 1
									&& (uploadType == 2
									|| uploadType == 5))
									|| uploadType == 1) {
								if (successful) {
		                        	numTry =0;
		                        	successful = false;
		                        	// Up to two attempts, and both calls are repeated on each one,
		                        	// so the statement insert runs again if the master RDF upload
		                        	// fails.
		                        	while (!successful && (numTry++)<2) {
				                    	try {
		        							uploadHandler.insertComplexObjectStatements(ark, objContents.size(), 
		        								collectionId);
		        							uploadHandler.uploadMasterRdfFile(ark,
		        								collectionId, objContents.size());
		        							successful = true;
				                    	} catch (Exception e) {
				                    		e.printStackTrace();
				                    		renewTripleStore();
				                    		uploadHandler.setTsUtils(tsUtils);
				                    	}
		                        	}
								}
	
								if (successful) {
									System.out.println("Upload " + successful + ": " + uploadHandler.getSubjectId() + " -> " + uploadHandler.getFileName());
								}
							}
						}
					}
				}
            
				objCounter++;
		}
		return successful;
	}

	/**
	 * Returns one of seven fixed identifiers, so an index outside 0 to 6 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String mintArk (int index) {
		String[] arks = {"bc4334517g", "bc30717069", "bc5426677x", "bc4129737b", "bc28327981", "bc1535858f", "bc0238918v"};
		return arks[index];
	}

	/**
	 * Close errors are printed rather than thrown. The new connection keeps the old store name,
	 * and callers must pass the replaced tsUtils on to any handler.
	 */
	private void renewTripleStore() throws ClassNotFoundException, IllegalAccessException, InstantiationException, InvocationTargetException, NoSuchMethodException {
	    // refresh connection to TripleStore to clear error
	    TripleStore ts = tsUtils.getTripleStore();
	    if (ts != null && ts.isConnected()) {
	            try {
	                    ts.close();
	            } catch (TripleStoreException e) {
	                    e.printStackTrace();
	            }
	    }
	    ts = TripleStoreConnection.getTripleStore();
	    tsUtils = new TripleStoreUtils(ts, tsUtils.getTripleStoreName());
	}

	/**
	 * Replaces the srb field with a new file system without closing the previous one.
	 */
	private void renewSRB() throws ClassNotFoundException, IllegalAccessException, InstantiationException, InvocationTargetException, NoSuchMethodException, NullPointerException, IOException {
		srb = SRBSystem.getSRBFileSystem();
	}


	/**
	 * Single run that uploads one fixed directory into a fixed collection with a "*.tif" filter,
	 * then closes both connections in finally.
	 */
	public static void main(String[] args)
			throws NullPointerException, IOException,
				ClassNotFoundException, IllegalAccessException, InstantiationException, InvocationTargetException, NoSuchMethodException {
		TripleStoreUtils tsUtils = null;
		SRBFileSystem srb = null;

		TripleStore ts = TripleStoreConnection.getTripleStore();
		tsUtils = new TripleStoreUtils(ts, "ts/loadRDF2");
		srb = SRBSystem.getSRBFileSystem();

		String username = "";
        String password = "";
        String arkMinterUrl = "http://minter.example/nd/noidu_bd?mint+1";
        String authFormUrl = "https://minter.example/kb/customForm/j_security_check";

		String collectionId = "bb10588729";

		// auto upload will default to single object upload for most images of a collection
		int uploadType = 0;

		List<String> fileList = new ArrayList<String>();

		fileList.add("C:\\jetlImages\\complexObject\\single");

		// TODO: will need to make this a parameter
		// auto upload will default to only upload certain file extensions
		String fileFilter = "*.tif";

		ARKMinter arkMinter = new ARKMinter(arkMinterUrl, authFormUrl, username, password);

		try {
                 JETLUploadController uploadController = new JETLUploadController(srb, tsUtils.getTripleStore(), tsUtils.getTripleStoreName(), fileList, uploadType, collectionId, arkMinter, fileFilter);
                 uploadController.execute();
                         } catch (Exception e) {
                    e.printStackTrace();
                         }
                 finally {
                       try {
                              if (ts != null) {
                                  ts.close();
                              }
                           }
                       catch (TripleStoreException e) {
                            e.printStackTrace();
                            }
                       try {
                              if (srb != null) {
                                  srb.close();
                              }
                           }
                       catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
	}
}
