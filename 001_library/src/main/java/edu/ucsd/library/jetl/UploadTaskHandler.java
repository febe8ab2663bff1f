/*
 * Uploads one local file to an SRB server, attaches its extracted technical metadata to the stored
 * file as SRB attributes, and records the same metadata as triples in a triple store plus an
 * RDF/XML file beside the stored file. Callers build the handler, call setSubjectId, then execute,
 * which picks a full upload, a file-only upload or a metadata-only upload from the mode flags. The
 * KBDataObject made by extractMetadata is kept in a field and read by every later step. Four
 * progress flags record finished steps, so calling again on the same handler skips them and
 * retries only what failed. isFileLoaded asks the triple store whether the same file name and path
 * were loaded before, and static helpers turn a subject ID into the SRB directory and file name.
 */
package edu.ucsd.library.jetl;

import edu.sdsc.grid.io.FileFactory;
import edu.sdsc.grid.io.GeneralFileOutputStream;
import edu.sdsc.grid.io.MetaDataRecordList;
import edu.sdsc.grid.io.MetaDataTable;
import edu.sdsc.grid.io.local.LocalFile;
import edu.sdsc.grid.io.srb.SRBException;
import edu.sdsc.grid.io.srb.SRBFile;
import edu.sdsc.grid.io.srb.SRBFileOutputStream;
import edu.sdsc.grid.io.srb.SRBFileSystem;
import edu.sdsc.grid.io.srb.SRBMetaDataRecordList;
import edu.sdsc.grid.io.srb.SRBMetaDataSet;
import edu.ucsd.itd.dams.utilities.share.TripleStoreUtils;
import edu.ucsd.library.jetl.jhove.KBDataObject;
import edu.ucsd.library.jetl.jhove.MyJhoveBase;
import edu.ucsd.library.jetl.organizer.UploadTaskOrganizer;
import edu.ucsd.library.xdre.triplestore.BindingIterator;
import edu.ucsd.library.xdre.triplestore.Identifier;
import edu.ucsd.library.xdre.triplestore.Statement;
import edu.ucsd.library.xdre.triplestore.StatementIterator;
import edu.ucsd.library.xdre.triplestore.TripleStore;
import edu.ucsd.library.xdre.triplestore.TripleStoreException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UploadTaskHandler {

	/**
	 * Size in bytes of the copy buffer in uploadMasterFile and uploadFile. uploadMasterFile also
	 * passes it to the static SRBFileSystem.setWriteBufferSize, so that setting applies to the
	 * whole process and not only to this handler.
	 */
	public static int bufferSize = 10*1024;
	public static String filePaths = "";
	 
	/**
	 * isFileLoaded replaces FILENAMEVALUE and FILEPATHVALUE with escaped values. The two
	 * predicates are the ones that getStatements fills with the file name and with
	 * UploadTaskOrganizer.getFilePathValue of the file.
	 */
	public static String FILEPATH_SPARQL = "PREFIX ns: <http://libraries.ucsd.edu/ark:/20775/>  " +
		   "SELECT ?SUBJECT WHERE {?SUBJECT ns:bb50179366 \'FILENAMEVALUE\' . ?SUBJECT ns:bb9762023m \'FILEPATHVALUE\'}";

	/**
	 * Parallel to MCATATTRIBUTE_REFNAME: entry i here is the SRB attribute name for placeholder i
	 * there, so both arrays must keep the same length and order. loadMCATMetaData has no branch
	 * for some placeholders, such as {signatures}, {profile} and {properties}, so those add no
	 * attribute.
	 */
	public static final String[] MCATATTRIBUTE_KEY = {
			"Filename", "File Prefix", "Upload date", "Date Created", "Size", "KB Entity", "checksum crc32", "checksum MD5", 
			"checksum SHA-1", "Reporting Module", "Format", "Version", "Status", "Valid", "mimetype", 
			"signatures", "Profile", "Messages", "Properties", "ArkID"};
	
	public static final String[] MCATATTRIBUTE_REFNAME = {
			"{filename}", "{fileprefix}", "{currentdate}", "{datecreated}", "{size}", "{kbentity}", "{checksumcrc32}", "{checksummd5}", 
			"{checksumsha1}", "{reportingmodule}", "{format}", "{version}", "{status}", "{valid}", "{mimetype}", 
			"{signatures}", "{profile}", "{messages}", "{properties}", "{arkid}"};
		    
	private static Logger log = Logger.getLogger(UploadTaskHandler.class);

	private String collectionId = null;
	private String subjectId = null; //assigned value: ark + "-" + content ID when a content ID is set
	
	private String contentId = null; //suffix appended to the ark to build the subject ID
	private String srcFileName = null;
	private String srbServerPath = null;
	
	private SRBFileSystem srb = null;
	private TripleStoreUtils tsUtils = null;
	/**
	 * Prefix of every SRB directory this handler writes. The constructor overwrites it, and
	 * setSrbRoot can change it afterwards.
	 */
	private String srbRoot = "ark:/";
	private String message = "";

	private boolean overwriteMetadataFiles = true; //indicate to allow metadata (.xml) files to be overwritten in SRB
	private boolean overwriteContentFiles = true; //indicate to allow regular content files to be overwritten in SRB, e.g. these not metadata files 

	private boolean replace = false; //indicate to allow to replace the existing data objects in triplestore
	private boolean fileUploadOnly = false; 
	private boolean jhoveUploadOnly = false;
	
	/**
	 * Filled by extractMetadata and shared by the checksum, MCAT, statement and RDF steps. It is
	 * null until extraction has run, so those steps depend on it running first.
	 */
	private KBDataObject kobj = null;
	/**
	 * Progress flags, one per step. Each step is skipped once its flag is true, and the public
	 * setters let a caller mark steps as done or not done.
	 */
	private boolean jhoveExtracted = false;
	private boolean mcatIngested = false;
	private boolean srbFileIngested = false;
	private boolean jhoveIngested = false;
	
	/**
	 * When true, getStatements also adds a statement that links the parent's 10-character ID to
	 * this full subject ID.
	 */
	private boolean isChildComponent = false; //indicate to treat current object as a child component of its content object in the triplestore 
	
	public UploadTaskHandler(String contentId, String srcFile, String collectionId, SRBFileSystem srb,
			TripleStoreUtils tsUtils) {
		this.contentId = contentId;
		this.srcFileName = srcFile;
		this.collectionId = collectionId;
		this.srb = srb;
		this.tsUtils = tsUtils;
        // Keeps "ark:/" only when a connection is given, its host contains the text after position
        // 0, and its user name matches exactly. A null connection or any other host or user gives
        // "development/".
        if (this.srb != null && srb.getHost().indexOf("srb.example") > 0 && srb.getUserName().equals("prodLibrary"))
        	srbRoot = "ark:/";
        else
            srbRoot = "development/";
	}

	public boolean execute() throws Exception {

		// Checked here because directoryPath cuts the subject ID into five two-character parts and
		// throws on IDs shorter than 10 characters.
		if (subjectId == null || subjectId.length() < 10)
			throw new Exception("Invalid Subject ID: " + subjectId);

		if (fileUploadOnly)
			return uploadFilesOnly();
		else {
			if (jhoveUploadOnly)
				return uploadJhoveDataOnly(true);
			else
				return uploadAll();
		}
		
	}
	
	/**
	 * upload all
	 * @return
	 * @throws Exception
	 */
	public boolean uploadAll() throws Exception {

		// Runs extraction, SRB upload with checksum check, MCAT attributes and then triple-store
		// ingest, in that order. A failed upload leaves srbFileIngested false, which also holds
		// back the MCAT and triple steps, so nothing is indexed for a file that is not verified in
		// SRB.
		if (subjectId == null || subjectId.length() < 10)
			throw new Exception("Invalid Subject ID: " + subjectId);

		SRBFile srbFile = null;

		//get the metadata
		try {

			if (!jhoveExtracted) {
				extractMetadata(true);
				jhoveExtracted = true;
			}

		} catch (Exception e) {
			// Only failures whose message contains "Configuration" propagate. Any other extraction
			// failure (printed by extractMetadata) makes the method return false before any upload;
			// jhoveExtracted stays false, so a later call extracts again.
			if ( e.getMessage() != null && e.getMessage().indexOf("Configuration") >= 0 ) {
				log.error("Error JHOVE Engine: " + e.getMessage());
				throw e;
			}
			return false;
		}

		//upload to SRB based on subject ID - file name requires unique in source 
		if (!srbFileIngested) {
			
			// Example: subject "ab12cd34ef" with srcFileName "scan.tif" under root "ark:/" gives
			// directory "ark:/20775/ab/12/cd/34/ef" and file "20775-ab12cd34ef-1-1.tif".
			String srbFilePath = srbRoot + UploadTaskHandler.directoryPath(subjectId);
			String srbFileName = UploadTaskHandler.srbFileName(subjectId, srcFileName, 1);
	
			srbFile = new SRBFile(srb, srbFilePath, srbFileName);
			srbFileIngested = uploadMasterFile(srbFile);

			if (srbFileIngested) { 
				LocalFile localFile = new LocalFile(srcFileName);
				// The local checksum is stored on kobj before the comparison, so it is set even
				// when the check below fails. If the SRB checksum differs, srbFileIngested goes
				// back to false and a later call uploads again.
				String checksumSRB = localFile.checksum(); 
				kobj.setChecksum_SRB(checksumSRB); //must be set for rdf insertion (uploadRdfFile(kobj, stmts)) by jhoveIngesting(kobj)
	
				//make sure KB file is successfully loaded into SRB 
				if (!srbFile.checksum(true).equals(checksumSRB))
					srbFileIngested = false;
				else {
					srbServerPath = srbFile.getAbsolutePath();
					log.info("Loaded " + srcFileName + (collectionId != null ? " in " + collectionId : "") + " to " + srbFilePath);
				}
				
			} 

		}

		// srbFile is rebuilt from the same path and name when a previous call did the upload,
		// because the local variable is null on this call.
		if (!mcatIngested && srbFileIngested) {
			if (srbFile == null) //the file was loaded by an earlier call
				srbFile = new SRBFile(srb, srbRoot + UploadTaskHandler.directoryPath(subjectId), UploadTaskHandler.srbFileName(subjectId, srcFileName, 1));
			addMcatAttributes(kobj, srbFile);
			mcatIngested = true;
		}

	    if (!jhoveIngested && srbFileIngested) {
			
	        // With replace set, the existing technical statements for the subject are deleted
	        // first, so the insert below does not add a second set of values.
	        if (replace) //to remove the current data objects for the replacement 
	        	removeJhoveData();
	        
	        jhoveIngesting(kobj); //to upload RDF file to SRB and insert corresponding statements in the triple store
	        jhoveIngested = true;
	    
	    }
	    
	    // True only when all four steps are done, whether on this call or on earlier ones.
	    return (jhoveExtracted && mcatIngested && srbFileIngested && jhoveIngested);
			
	}

	/**
	 * Indexes metadata without uploading the content file. Statements and the RDF file go in
	 * first, and MCAT attributes are added only if the content file is already at its expected SRB
	 * path. The return value leaves out the MCAT step, so a missing SRB file still counts as
	 * success.
	 */
	public boolean uploadJhoveDataOnly(boolean includeChecksum) throws Exception {

		if (subjectId == null || subjectId.length() < 10)
			throw new Exception("Invalid Subject ID: " + subjectId);

		SRBFile srbFile = null;

		//get the metadata
		try {

			if (!jhoveExtracted) {
				extractMetadata(true);
				jhoveExtracted = true;
			}

		} catch (Exception e) {
			if ( e.getMessage() != null && e.getMessage().indexOf("Configuration") >= 0 ) {
				log.error("Error JHOVE Engine: " + e.getMessage());
				throw e;
			}
			return false;
		}

		if (!jhoveIngested) {
			// appendLiteralStatement drops null objects, so with includeChecksum false no CRC32
			// statement is made.
			if (!includeChecksum)
				kobj.setCheckSum_CRC32(null); //to not ingest crc32 check sum
			jhoveIngesting(kobj);
			jhoveIngested = true;
		}
		
		if (!mcatIngested) {

			String srbFilePath = srbRoot + UploadTaskHandler.directoryPath(subjectId);
			String srbFileName = UploadTaskHandler.srbFileName(subjectId, srcFileName, 1);
	
			srbFile = new SRBFile(srb, srbFilePath, srbFileName);
			// If the file is absent, mcatIngested stays false and a later call on this handler
			// tries again.
			if (srbFile.exists()) {
				LocalFile localFile = new LocalFile(srcFileName);
			    kobj.setChecksum_SRB(localFile.checksum());
			    addMcatAttributes(kobj, srbFile);
				mcatIngested = true;
			}
			
		} 
		
	    return (jhoveExtracted && jhoveIngested);
			
	}

	/**
	 * Puts only the content file into SRB, with no JHOVE extraction, triples or MCAT attributes.
	 * It returns whether the file is now in SRB with a matching checksum.
	 */
	public boolean uploadFilesOnly() throws Exception {

		if (subjectId == null || subjectId.length() < 10)
			throw new Exception("Invalid Subject ID: " + subjectId);

		SRBFile srbFile = null;
		
		if (!srbFileIngested) {

			// With false, kobj is a new KBDataObject carrying only the local file name and ark ID.
			// It is rebuilt on each call that reaches this point.
			extractMetadata(false);
	
			//upload to SRB based on subject ID - file name requires unique in source 
			String srbFilePath = srbRoot + UploadTaskHandler.directoryPath(subjectId);
			String srbFileName = UploadTaskHandler.srbFileName(subjectId, srcFileName, 1);
	
			srbFile = new SRBFile(srb, srbFilePath, srbFileName);
			LocalFile localFile = new LocalFile(srcFileName);
			String checksumSRB = localFile.checksum(); 
			kobj.setChecksum_SRB(checksumSRB);
	
			// A non-empty SRB file whose checksum already matches the local one counts as
			// ingested, and the copy is skipped.
			if (srbFile.exists() && srbFile.length() > 0 && srbFile.checksum(true).equals(checksumSRB)) {
				srbFileIngested = true;
				srbServerPath = srbFile.getAbsolutePath();
				log.info("Ingested SRB file " + srcFileName + (collectionId != null ? " in " + collectionId : ""));
			} else {
				
				srbFileIngested = uploadMasterFile(srbFile);
				if (srbFileIngested) { 
	
					//make sure KB file is successfully loaded into SRB 
					if (!srbFile.checksum(true).equals(checksumSRB))
						srbFileIngested = false;
					else {
						srbServerPath = srbFile.getAbsolutePath();
						log.info("Loaded " + srcFileName + (collectionId != null ? " in " + collectionId : "") + " to " + srbFilePath);
					}
					
				} 
			}
			
		}
	    
	    return srbFileIngested;
			
	}

    /**
     * Upload the source file to SRB with the file input stream and output stream and check that the 
     * file exists in SRB afterwards.
     * 
     * @param srbFile
     * @return
     * @throws SRBException
     */
	public boolean uploadMasterFile(SRBFile srbFile) throws SRBException {

    	// Copies srcFileName into srbFile. It returns false without copying when the target exists
    	// and overwriting is off for this file type. Copy failures are thrown as SRBException.
    	// srbFile must not be null when overwriting is on, because it is dereferenced without a
    	// check.
    	boolean successful = false;
		byte[] buf = new byte[bufferSize];
		int len = 0;
		int reallen = 0;

		// delete if file exists and zero length in SRB
		if (srbFile != null && srbFile.exists() && srbFile.length() == 0) {
		    // An empty leftover from an earlier attempt is deleted first, so it never blocks a
		    // later upload when overwriting is off.
		    srbFile.delete();
		}
	
		// Files ending in ".xml" follow overwriteMetadataFiles and all other files follow
		// overwriteContentFiles. When overwriting applies, the target is deleted before the copy.
		boolean overwrite;
		if (srcFileName.endsWith(".xml"))
			overwrite = overwriteMetadataFiles;
		else
			overwrite = overwriteContentFiles;
		
		if (overwrite)
			srbFile.delete();
		else if (srbFile.exists())
			return false; //the existing file is kept
	
		SRBFileOutputStream srbFileout = null;
	    BufferedInputStream in = null;
	    int bufsCopied = 0;
	    // Counted in buffers, not bytes. With 10240-byte buffers, the first report comes after
	    // 49999 reads, since bufsCopied is incremented before each read.
	    int refreshRate = 50000;
		try {

			SRBFileSystem.setWriteBufferSize(bufferSize);
		    in = new BufferedInputStream(new FileInputStream(this.srcFileName));
		    srbFileout = new SRBFileOutputStream(srbFile);
		    
    		while (true) {
    			
    			bufsCopied++;
    			// The query makes a call to the server during a long copy and prints the bytes
    			// copied so far. reallen is only used for this printout.
    			if ( bufsCopied % refreshRate == 0 ) {
    				//periodically query the file and report progress during long copies
    				srbFile.query("resource address netprefix");
    				System.out.println("Copied status for " + srbFile.getName() + ": " + reallen);
    			}

    			len = in.read(buf);
    			if (len == -1)
    				break;
    			
    			srbFileout.write(buf, 0, len);
    			reallen += len;
    			
    		}

    	    successful = true;
    	    
		} catch (SRBException e) {
			// An IOException is turned into an SRBException, so callers only need to handle one
			// exception type.
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw new SRBException(e.getMessage());
		} finally {
    		// Each stream is closed in its own try, so a failure closing the output still lets the
    		// input close. Close errors are ignored.
    		try {
        		if (srbFileout != null)
        			srbFileout.close();
    		} catch (Exception e) {
    		}
    		try {
        		if (in != null)
        			in.close();
    		} catch (Exception e) {
    		}
		}
		
		//refresh the file information from SRB
        try {
            // Queries the server again so that exists() reflects the server's state after the
            // write, not values held from before the copy.
            srbFile.query("resource address netprefix");
		} catch (IOException e) {
			e.printStackTrace();
			throw new SRBException("SRB error: " + e.getMessage());
		}
		
		return (successful && srbFile.exists());
	
	}

	/**
	 * Insert the technical metadata in RDF file and index statements in triplestore.
	 * 
	 * @param kobj
	 * @throws Exception
	 */
	private void jhoveIngesting(KBDataObject kobj) throws Exception {
		
		// The RDF file is written before the statements are inserted. If the write throws, no
		// statements reach the triple store.
		List stmts = getStatements(kobj);
	    uploadRdfFile(kobj, stmts);
	    tsUtils.insertStatements(stmts);
		
	}
	
	/**
	 * Insert subject ID with category and number of components to triplestore.
	 * 
	 * @param subjectId
	 * @return true
	 * @throws TripleStoreException
	 */
	public boolean insertComplexObjectStatements(String subjectId, int numComponents, String collectionId) throws TripleStoreException {
		
		List<Statement> statements = new ArrayList<Statement>();
		Statement stmt = null;

		// Statements are made only when the subject has no component-count predicate yet, so
		// repeated calls add no duplicates. In that case an empty list is passed to
		// insertStatements, and the method still returns true.
		boolean hasStmtComponent = tsUtils.hasPredicate(subjectId, "bb0239751d");
		if (!hasStmtComponent) {
			
			// The collection statement is made only for a non-null collectionId. The count
			// statement is made every time the block runs.
			if (collectionId != null) {
				stmt = new Statement(TripleStoreUtils.createIdentifier(subjectId),  
						TripleStoreUtils.createIdentifier("bb98644023"),
						collectionId);
				statements.add(stmt);
			}

			stmt = new Statement(TripleStoreUtils.createIdentifier(subjectId),  
					TripleStoreUtils.createIdentifier("bb0239751d"),
					String.valueOf(numComponents));
			statements.add(stmt);
			
		}
		
		tsUtils.insertStatements(statements);
		return true;
		
	}
	
	/**
	 * get metadata from JHOVE extractor and other assigned values
	 * 
	 * @param jhove
	 * @throws Exception
	 */
	private void extractMetadata(boolean jhove) throws Exception {
		
		// With jhove true, kobj comes from the JHOVE extractor. The extractor instance is handed
		// back in finally, so it is returned even when extraction throws.
		if (jhove) {
	    	MyJhoveBase jebase = null;
	    	try {
	    		jebase = MyJhoveBase.getMyJhoveBase();
	    		kobj = jebase.getJhoveMetaData(srcFileName);
	    	} catch (Exception e) {
				e.printStackTrace();
		    	throw e;
			} finally {
	    		if (jebase != null)
	    			MyJhoveBase.returnMyJhoveBase(jebase);
			}
		} else {
			kobj = new KBDataObject(); //for only upload files and populate attributes 
			kobj.setLocalFileName(srcFileName);
		}

		// Example: subject "ab12cd34ef-c1" gives ark "20775/ab12cd34ef-c1". getStatements reads
		// the dash in it, and uploadRdfFile builds a file name from it.
		String arkID = "20775/" + subjectId;
		kobj.setArkID(arkID);
		
	}

	
   /**
    * 
    * @return collection ID for the dataset
    */
	public String getCollectionId() {
		return collectionId;
	}

	/** 
	 * To set the collection (the fondIdentifier or the path information)  
	 * 
	 * @param collectionId
	 */
	public void setCollectionId(String collectionId) {
		this.collectionId = collectionId;
	}

	
	/**
	 * 
	 * @return the source file name
	 */
	public String getFileName() {
		return srcFileName;
	}

	public void setFileName(String fileName) {
		this.srcFileName = fileName;
	}

	/**
	 * The server path of loaded file in SRB 
	 * 
	 * @return
	 */
	public String getSrbServerPath() {
		return srbServerPath;
	}
	
	/**
	 * SRB connection
	 * @return instance
	 */
	public SRBFileSystem getSrb() {
		return srb;
	}

	public void setSrb(SRBFileSystem srb) {
		this.srb = srb;
	}

    /**
     * to set the triplestore used by the class
     * 
     * @param ts
     */
    public void setTripleStore(TripleStore ts, String tsName) {
    	this.tsUtils = new TripleStoreUtils(ts, tsName);
    }

	/**
     * to set the triplestore used by the class
     * 
     * @param tsUtils
     */
	public void setTsUtils(TripleStoreUtils tsUtils) {
		this.tsUtils = tsUtils;
	}

	public String getMessage() {
		return message;
	}
	
	/**
	 * for customer to add error message
	 * 
	 * @param message
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * 
	 * @return true if data indexed in triplestore
	 */
	public boolean isJhoveIngested() {
		return jhoveIngested;
	}
	
	public void setJhoveIngested(boolean jhoveIngested) {
		this.jhoveIngested = jhoveIngested;
	}
	
	/**
	 * 
	 * @return true if metadata sent to SRB attributes
	 */
	public boolean isMcatIngested() {
		return mcatIngested;
	}
	
	public void setMcatIngested(boolean mcatIngested) {
		this.mcatIngested = mcatIngested;
	}
	
	/**
	 *
	 * @return true if file uploaded in SRB
	 */
	public boolean isSrbFileIngested() {
		return srbFileIngested;
	}
	
	public void setSrbFileIngested(boolean srbFileIngested) {
		this.srbFileIngested = srbFileIngested;
	}
	
	/**
	 *
	 * @return true if metadata extracted
	 */
	public boolean isJhoveExtracted() {
		return jhoveExtracted;
	}
	
	public void setJhoveExtracted(boolean jhoveExtracted) {
		this.jhoveExtracted = jhoveExtracted;
	}
	
	/**
	 * 
	 * @return assigned unique ID
	 */
	public String getSubjectId() {
		return subjectId;
	}

	/**
	 * 
	 * @param ark
	 * @return the ark, followed by "-" and the content ID if one is set
	 */
	public String setSubjectId(String ark) {
		// Example: ark "ab12cd34ef" with contentId "c1" gives "ab12cd34ef-c1". A null or empty
		// contentId leaves the ark unchanged.
		this.subjectId = ark + (contentId != null && contentId.length() > 0 ? "-" + contentId : ""); 
		return subjectId;
	}

	public String getSrbRoot() {
		return srbRoot;
	}

	/**
	 * To set the root path in SRB (e.g. "ark:/")  
	 * 
	 * @param srbRoot
	 */
	public void setSrbRoot(String srbRoot) {
		this.srbRoot = srbRoot;
	}

	/**
	 * 
	 * @return instance of TripleStoreUtils
	 */
	public TripleStoreUtils getTsUtils() {
		return tsUtils;
	}

	/**
	 * get technical metadata from KBDatabject converted from JHOVE extrator and
	 * others
	 * 
	 * @param kobj
	 * @return
	 * @throws Exception
	 */
	public List getStatements(KBDataObject kobj) throws Exception {

        // Builds the literal triples for subjectId from kobj. The dates use the triple-store
        // format, and the upload time is the current time. Any value that is null or empty is left
        // out by appendLiteralStatement rather than stored.
        DateFormat df = getTripleStoreDateFormat();
        String arkId = kobj.getArkID();
        if (arkId == null || arkId.length() == 0)
        	throw new Exception("Invalid ARK for dataobject: " + kobj.getLocalFileName());
        File file = new File(kobj.getLocalFileName());

        List<Statement> statements = new ArrayList<Statement>();
        
        try {

			// A dash in the ark marks a subject with a content suffix, which gets no collection
			// statement. Bare subjects get one unless jhoveUploadOnly or replace is set, and then
			// collectionId must not be null.
			if (kobj.getArkID().indexOf("-") >= 0) {
				//no category statement for an ark containing a dash
			} else if (!(jhoveUploadOnly || replace)) {
	        	if (collectionId == null)
	        		throw new Exception("Category for " + file.getAbsolutePath() + " is not defined.");
	        	appendLiteralStatement(subjectId, "bb98644023", collectionId, statements);
	        }

        	appendLiteralStatement(subjectId, "bb50179366", file.getName(), statements);
            appendLiteralStatement(subjectId, "bb9762023m", UploadTaskOrganizer.getFilePathValue(file), statements);

            // This is the local-file checksum set in uploadAll, uploadFilesOnly or
            // uploadJhoveDataOnly. It is null, and so left out, if none of them has set it yet.
            appendLiteralStatement(subjectId, "bb0444526n", kobj.getChecksum_SRB(), statements);
			appendLiteralStatement(subjectId, "bb11953778", kobj.getCheckSum_CRC32(), statements);
			appendLiteralStatement(subjectId, "bb9864393h", kobj.getChecksum_MD5(), statements);
	        appendLiteralStatement(subjectId, "bb72705253", df.format(new Date()), statements);
	        appendLiteralStatement(subjectId, "bb9898527w", String.valueOf(kobj.getSize()), statements);
			appendLiteralStatement(subjectId, "bb8601585f", df.format(kobj.getDateModified()), statements);
			appendLiteralStatement(subjectId, "bb37551253", kobj.getFormat(), statements);
			appendLiteralStatement(subjectId, "bb2458187x", kobj.getVersion(), statements);

			if (isChildComponent) {
				//to add the ID of child component to the ID of content object  
				if (subjectId.indexOf("-") == 10)
					appendLiteralStatement(subjectId.substring(0, 10), "bb1502546x", subjectId, statements);
				else
					throw new Exception("Invalid subject ID " + subjectId + " for child component.");
			}
	        return statements;
        } catch (Exception e) {
        	throw e;
        }
        
	}

	public void removeJhoveData() throws Exception {
		
        List<Statement> statements = new ArrayList<Statement>();

        // Lists the same predicates that getStatements writes, except the collection and
        // child-component ones. Each entry has a null object, passed as is to deleteStatements.
        Identifier subject = TripleStoreUtils.createIdentifier(subjectId);
        
        try {

            appendStatement(subject, TripleStoreUtils.createIdentifier("bb50179366"), null, statements);
            appendStatement(subject, TripleStoreUtils.createIdentifier("bb9762023m"), null, statements);

            appendStatement(subject, TripleStoreUtils.createIdentifier("bb0444526n"), null, statements);
			appendStatement(subject, TripleStoreUtils.createIdentifier("bb11953778"), null, statements);
			appendStatement(subject, TripleStoreUtils.createIdentifier("bb9864393h"), null, statements);
	        appendStatement(subject, TripleStoreUtils.createIdentifier("bb72705253"), null, statements);
	        appendStatement(subject, TripleStoreUtils.createIdentifier("bb9898527w"), null, statements);
			appendStatement(subject, TripleStoreUtils.createIdentifier("bb8601585f"), null, statements);
			appendStatement(subject, TripleStoreUtils.createIdentifier("bb37551253"), null, statements);
			appendStatement(subject, TripleStoreUtils.createIdentifier("bb2458187x"), null, statements);
        
        } catch (Exception e) {
        	throw e;
        }

        tsUtils.deleteStatements(statements);
        
	}

	public String isFileLoaded() throws TripleStoreException {
		
    	File file = new File(srcFileName);
    	// Both values are escaped before they are placed into the single-quoted literals of
    	// FILEPATH_SPARQL.
    	String sparql = FILEPATH_SPARQL.replace("FILENAMEVALUE", escapeQueryLiteral(file.getName()));
		sparql = sparql.replace("FILEPATHVALUE", escapeQueryLiteral(UploadTaskOrganizer.getFilePathValue(file)));
    	
		
		String subjectURI = null;
		String existURI = null;
		boolean isLoaded = false;
		Map result = null;

		BindingIterator bit = null;
		StatementIterator sit = null;

		try {

			bit = tsUtils.twinqlSelect(sparql);

			while ( bit.hasNext() ) {
				
				result = bit.nextBinding();
				subjectURI = (String) result.get("SUBJECT");
								
				String subId = TripleStoreUtils.getSubjectIdFromUrl(subjectURI);
				try {

					// With a collection set, any match is cut to its 10-character content-object
					// ID. The file counts as loaded only when that object carries this collection.
					if (this.collectionId != null && this.collectionId.length() > 0) {
						if (subId.length() > 0) //regardless the subject Id for content object or a child component (e.g. bw89283966-c7k117)
							subId = subId.substring(0, 10);
						sit = tsUtils.listLiteralStatements(subId, "bb98644023", collectionId);
						if (sit.hasNext()) //check collection information for content object
						   isLoaded = true;
				    } else {
				    	// Without a collection, a match counts when it has no dash, or when it is
				    	// as long as this handler's subject ID. Only the length is compared, not
				    	// the characters.
				    	if (subId.indexOf("-") < 0 || (this.subjectId != null && subId.length() == this.subjectId.length()))
							isLoaded = true;
				    }

				} finally {

					if (sit != null)
					    sit.close();
					
				}

				if (isLoaded)
					break;
				
			}

		} finally {
			if (bit != null) {
			    bit.close();
			}
		}
		
		if (isLoaded) {
			// Angle brackets around the URI are removed. The method returns null when nothing
			// matched.
			if (subjectURI.startsWith("<") && subjectURI.endsWith(">"))
				subjectURI = subjectURI.substring(1, subjectURI.length() - 1); 
			existURI = subjectURI;
		}
		
		return existURI;
		
	}

	/**
	 * escape a value placed inside a single-quoted query literal
	 */
	private static String escapeQueryLiteral(String value) {
		if (value == null)
			return null;
		// Backslashes are doubled before quotes are escaped. In the other order, the backslash
		// added before each quote would be doubled too. Example: "it's.tif" becomes "it\'s.tif".
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * attributes added to loaded file in SRB server
	 * 
	 * @param kobj
	 * @throws SRBException
	 */
	public void addMcatAttributes(KBDataObject kobj, SRBFile srbFile) throws SRBException {

		MetaDataRecordList mcatAttrs = loadMCATMetaData(kobj);

		try {
			
			// An IOException here is only printed when the file is still readable. It is thrown as
			// an SRBException only when the file cannot be read.
			srbFile.modifyMetaData(mcatAttrs);
			
		} catch (IOException e) {

			e.printStackTrace();
			if (!srbFile.canRead()) {
				throw new SRBException(e.getMessage());
			}

		}
		
	}
	
	/**
	 * get Mcat metadata from KBDataObject
	 * 
	 * @param kobj
	 * @return
	 */
	public  MetaDataRecordList loadMCATMetaData(KBDataObject kobj) {
		
		// Maps the placeholders to attribute values from kobj. Optional values that are null or
		// empty are left out. Because entries are collected in a HashMap, the order of the rows in
		// the table is not fixed.
		DateFormat dateFormat = getMcatDateFormat();
		HashMap<String, String> nvpair = new HashMap<String, String>(); 
		for (int i=0; i < MCATATTRIBUTE_REFNAME.length; i++) {
			
			if (MCATATTRIBUTE_REFNAME[i].equals("{filename}")) 
				nvpair.put(MCATATTRIBUTE_KEY[i], (kobj.getLocalFileName()));
			else if (MCATATTRIBUTE_REFNAME[i].equals("{currentdate}"))
				nvpair.put(MCATATTRIBUTE_KEY[i], dateFormat.format(new Date()));
			else if (MCATATTRIBUTE_REFNAME[i].equals("{size}")) 
				nvpair.put(MCATATTRIBUTE_KEY[i], String.valueOf(kobj.getSize()));
			else if (MCATATTRIBUTE_REFNAME[i].equals("{arkid}")) 
				nvpair.put(MCATATTRIBUTE_KEY[i], kobj.getArkID());
			else if (MCATATTRIBUTE_REFNAME[i].equals("{kbentity}")) {
				if (kobj.getEntityID() != null)
					nvpair.put(MCATATTRIBUTE_KEY[i], kobj.getEntityID());
			}
			else if (MCATATTRIBUTE_REFNAME[i].equals("{fileprefix}")) {
				if (kobj.getFilePrefix() != null) 
					nvpair.put(MCATATTRIBUTE_KEY[i], kobj.getFilePrefix());
			}
			else if (MCATATTRIBUTE_REFNAME[i].equals("{filesize}")) 
				nvpair.put(MCATATTRIBUTE_KEY[i], String.valueOf(kobj.getSize()));
			else if (MCATATTRIBUTE_REFNAME[i].equals("{datecreated}")) {
				if (kobj.getDateCreated() != null)
					nvpair.put(MCATATTRIBUTE_KEY[i], dateFormat.format(kobj.getDateCreated()));
			}
			else if (MCATATTRIBUTE_REFNAME[i].equals("{datemodified}")) {
				if (kobj.getDateModified() != null)
					nvpair.put(MCATATTRIBUTE_KEY[i], dateFormat.format(kobj.getDateModified()));
			}
			else if (MCATATTRIBUTE_REFNAME[i].equals("{reportingmodule}")) {
				if (kobj.getReportingModule().length() > 0) 
					nvpair.put(MCATATTRIBUTE_KEY[i], kobj.getReportingModule());
			}
			else if (MCATATTRIBUTE_REFNAME[i].equals("{format}")) {
				if (kobj.getFormat().length()> 0)
					nvpair.put(MCATATTRIBUTE_KEY[i], kobj.getFormat());
			}
			else if (MCATATTRIBUTE_REFNAME[i].equals("{version}")) {
				if (kobj.getVersion().length()> 0)
					nvpair.put(MCATATTRIBUTE_KEY[i], kobj.getVersion());
			}
			else if (MCATATTRIBUTE_REFNAME[i].equals("{status}")) {
				if (kobj.getStatus().length()>0)
					nvpair.put(MCATATTRIBUTE_KEY[i], kobj.getStatus());
			}
			else if (MCATATTRIBUTE_REFNAME[i].equals("{valid}"))  
				nvpair.put(MCATATTRIBUTE_KEY[i], String.valueOf(kobj.getValid()));
			else if (MCATATTRIBUTE_REFNAME[i].equals("{mimetype}")) {
				if (kobj.getMIMEtype().length() > 0) 
					nvpair.put(MCATATTRIBUTE_KEY[i], kobj.getMIMEtype());
			}
			else if (MCATATTRIBUTE_REFNAME[i].startsWith("{checksum")) {
				if (MCATATTRIBUTE_REFNAME[i].equals("{checksumcrc32}"))
					nvpair.put(MCATATTRIBUTE_KEY[i], kobj.getCheckSum_CRC32());
				if (MCATATTRIBUTE_REFNAME[i].equals("{checksummd5}"))
					nvpair.put(MCATATTRIBUTE_KEY[i], kobj.getChecksum_MD5());
				if (MCATATTRIBUTE_REFNAME[i].equals("{checksumsha1}"))
					nvpair.put(MCATATTRIBUTE_KEY[i], kobj.getChecksum_SHA());
			} else if (MCATATTRIBUTE_REFNAME[i].equals("{messages}")) {
				// Each non-null message becomes its own attribute, numbered by its list position.
				// Example: two messages give "Messages0" and "Messages1".
				List mesglist = kobj.getMessages();
				if (mesglist != null) {
					for (int j=0;j<mesglist.size();j++) {
						if (mesglist.get(j) != null)
							nvpair.put(MCATATTRIBUTE_KEY[i] + j, (String) mesglist.get(j));
					}
				}
			}
				
		}
		
		// One row of name and value per collected attribute, sized from the map.
		String[][] definableMetaDataValues = new String[nvpair.size()][2];
		int[] operators = new int[definableMetaDataValues.length];
		for (int i=0; i< operators.length; i++) {
			// Every attribute uses operator 0. The array must be as long as the value table.
			operators[i] = 0;
		}
		
	    int attrcntr = 0;
		Iterator it = nvpair.entrySet().iterator();
		while ( it.hasNext() ) {
			Map.Entry entry = (Map.Entry)it.next();
			String key = (String) entry.getKey();
			String val = (String) entry.getValue();
			
			if (key.startsWith("{SRBMCAT."))
				continue;
				
			definableMetaDataValues[attrcntr][0] = key;
			definableMetaDataValues[attrcntr++][1] = val;

		}
	
		MetaDataTable metaDataTable = new MetaDataTable(operators, definableMetaDataValues);
		return new SRBMetaDataRecordList(SRBMetaDataSet.getField("definable metadata for files"), metaDataTable);
		
	}

	public void appendLiteralStatement(String subjectId, String predicateId, String object, List<Statement> statements) throws Exception {
		
		// Subject and predicate are trimmed before the checks, and the trimmed forms are what end
		// up in the statement. Blank values throw.
		if (subjectId == null || (subjectId = subjectId.trim()).length() == 0 || 
				predicateId == null || (predicateId = predicateId.trim()).length() == 0) {
			throw new Exception("Invalid triple -> subject " + subjectId + ", predicate " + predicateId + ", object: " + object);
		}
		
		// A null or empty object is left out without error, so optional metadata drops out instead
		// of being stored empty.
		if (object != null && object.length() > 0)
			
			statements.add(new Statement(TripleStoreUtils.createIdentifier(subjectId), 
					TripleStoreUtils.createIdentifier(predicateId), object));
		
	}

	public void appendLiteralStatement(Identifier subject, Identifier predicate, String object, List<Statement> statements) throws Exception {
		
		if (subject == null || predicate == null) {
			throw new Exception("Invalid triple -> subject " + subject + ", predicate " + predicate + ", object: " + object);
		}
		
		if (object != null && object.length() > 0)
			
			statements.add(new Statement(subject, predicate, object));
		
	}

	public void appendStatement(Identifier subject, Identifier predicate, Identifier object, List<Statement> statements) throws Exception {
		
		// Only the subject is checked. Predicate and object may be null, as removeJhoveData relies
		// on.
		if (subject == null) {
			throw new Exception("Invalid triple -> subject " + subject + ", predicate " + predicate + ", object: " + object);
		}
		
		statements.add(new Statement(subject, predicate, object));
		
	}

	public static DateFormat getMcatDateFormat() {
		// A new formatter is made on each call, so callers never share one SimpleDateFormat
		// instance. Example output: "2001-02-03-04.05.06".
		return new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss");
	}

	public static DateFormat getTripleStoreDateFormat() {
		// The same date would appear here as "2001-02-03T04:05:06".
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	}

    public static String directoryPath(String subjectId) {
    	// Example: "ab12cd34ef" gives "20775/ab/12/cd/34/ef". Characters after the tenth, such as
    	// a "-c1" suffix, do not affect the directory, so a child is stored beside its parent.
    	return "20775/" + subjectId.substring(0, 2) + "/" + subjectId.substring(2, 4) + "/" + subjectId.substring(4, 6) + "/" + subjectId.substring(6, 8) + "/" + subjectId.substring(8, 10);
    }

    public static String srbFileName(String subjectId, String fileName, int versionNo) {
    	// A bare 10-character ID gets "-1-1" appended, and longer IDs are kept as they are. The
    	// extension is taken from the last '.' of the file's own name, dot included; a name
    	// without a dot gets none. Example: "ab12cd34ef" with "scan.tif" gives
    	// "20775-ab12cd34ef-1-1.tif", and with "notes" gives "20775-ab12cd34ef-1-1".
    	String name = new File(fileName).getName();
    	return "20775-" + (subjectId.length() == 10 ? subjectId + "-1-1" : subjectId) + (name.indexOf('.') >= 0 ? name.substring(name.lastIndexOf('.')) : "");
    }
    
	public boolean uploadRdfFile(KBDataObject kobj, List statements) throws Exception {

		// Serialises the given statements as one rdf:Description about the ark, with one element
		// per statement. The result is written to SRB next to the master file, and the method
		// returns whether a non-empty file exists there afterwards.
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = docFactory.newDocumentBuilder();
		Document rdfDoc = builder.newDocument();
		Element rdfRootNode = rdfDoc.createElement("rdf:RDF");
		rdfRootNode.setAttribute("xmlns:rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
		rdfRootNode.setAttribute("xmlns", "http://library.example/ark:/20775/");
		rdfDoc.appendChild(rdfRootNode);

		Element rdfDescNode = rdfDoc.createElement("rdf:Description");
		rdfDescNode.setAttribute("rdf:about", "http://library.example/ark:/" + kobj.getArkID());
		rdfRootNode.appendChild(rdfDescNode);

		for (int i=0; i<statements.size(); i++) {
			
			Statement statement = (Statement) statements.get(i);
		    String fullPredicate = statement.getPredicate().toString();
		    // The predicate text may come wrapped as "<...>". The brackets are removed, and the
		    // part after the last "/" becomes the element name.
		    if (fullPredicate.endsWith(">"))
		       fullPredicate = fullPredicate.substring(1, fullPredicate.length()-1);
		    String predicate = fullPredicate.substring(fullPredicate.lastIndexOf("/")+1, fullPredicate.length());
			Element predicateNode = rdfDoc.createElement(predicate);
			predicateNode.setTextContent(statement.getLiteral());
			rdfDescNode.appendChild(predicateNode);

		}
		
		String ark = kobj.getArkID();
		String rdfString = getStringFromDocument(rdfDoc);
		
		String srbFilePath = srbRoot + UploadTaskHandler.directoryPath(subjectId);
		// Example: ark "20775/ab12cd34ef" gives "20775-ab12cd34ef-rdf.xml".
		String srbFileName = ark.replace("/", "-") + "-rdf.xml";

		SRBFile srbFile = new SRBFile(srb, srbFilePath, srbFileName);
	    GeneralFileOutputStream output = FileFactory.newFileOutputStream(srbFile);
		try {
			// UTF-8, the encoding the XML declaration names.
			output.write(rdfString.getBytes("UTF-8"));
		} finally {
			output.close();
		}
		return (srbFile.exists() && srbFile.length() > 0);
		
	}

    /**
     * Writes the same category and component count that insertComplexObjectStatements puts into
     * the triple store. Exceptions are printed and thrown to the caller.
     */
    public void uploadMasterRdfFile(String arkSuffix, String category, int numComponents) throws Exception {
    	
		try {

			//upload the master RDF file with the category and number of components
			String ark = "20775/" + arkSuffix;

			String arkWithDash = ark.replace("/", "-");

			System.out.println("subject id: " + ark);

			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = docFactory.newDocumentBuilder();
			Document rdfDoc = builder.newDocument();
			Element rdfRootNode = rdfDoc.createElement("rdf:RDF");
			rdfRootNode.setAttribute("xmlns:rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
			rdfRootNode.setAttribute("xmlns", "http://library.example/ark:/20775/");
			rdfDoc.appendChild(rdfRootNode);

			Element rdfDescNode = rdfDoc.createElement("rdf:Description");
			rdfDescNode.setAttribute("rdf:about", "http://library.example/ark:/" + ark);
			rdfRootNode.appendChild(rdfDescNode);

			Element categoryElem = rdfDoc.createElement("bb98644023");
			categoryElem.setTextContent(category);
			rdfDescNode.appendChild(categoryElem);

			Element componentsElem = rdfDoc.createElement("bb0239751d");
			componentsElem.setTextContent(String.valueOf(numComponents));
			rdfDescNode.appendChild(componentsElem);

			String rdfString = getStringFromDocument(rdfDoc);

			// arkSuffix must have at least 10 characters, because directoryPath cuts it into five
			// two-character parts.
			String srbFilePath = srbRoot + UploadTaskHandler.directoryPath(arkSuffix);
			String srbFileName = arkWithDash + "-rdf.xml";
			
			SRBFile srbFile = new SRBFile(srb, srbFilePath, srbFileName);
		    GeneralFileOutputStream output = FileFactory.newFileOutputStream(srbFile);
			try {
				output.write(rdfString.getBytes("UTF-8"));
			} finally {
				output.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		
    }

    /**
     * Upload the local file to SRB with the file input stream and output stream and check that the 
     * file exists in SRB afterwards.
     * 
     * @param srbFile
     * @return
     * @throws SRBException
     */
	public boolean uploadFile(SRBFile srbFile, String localFilename) throws SRBException {

		// Copies localFilename into srbFile, following the same delete and overwrite rules as
		// uploadMasterFile. Any exception from the copy is wrapped in an SRBException.
		byte[] buf = new byte[bufferSize];
		int len = 0;
		int reallen = 0;

		// delete if file exists and zero length in SRB
		if (srbFile != null && srbFile.exists() && srbFile.length() == 0) {
		    srbFile.delete();
		}
	
		boolean overwrite;
		// The choice between the two overwrite flags depends on the suffix of srcFileName, the
		// handler's field, and not of localFilename.
		if (srcFileName.endsWith(".xml"))
			overwrite = overwriteMetadataFiles;
		else
			overwrite = overwriteContentFiles;
		
		if (overwrite && srbFile != null && srbFile.exists()) {
			srbFile.delete();
		} else if (srbFile != null && srbFile.exists()) {
			return false; //the existing file is kept
		}
	
		SRBFileOutputStream srbFileout = null;
	    BufferedInputStream in = null;
		try {

		    in = new BufferedInputStream(new FileInputStream(localFilename));
		    srbFileout = new SRBFileOutputStream(srbFile);
		    
    		while (true) {
    		    
    			len = in.read(buf);
    			if (len == -1)
    				break;
    			
    			srbFileout.write(buf, 0, len);
    			reallen += len;
    			
    		}
    	    
		} catch (Exception e) {
			throw new SRBException(e.getMessage());
		} finally {
    		try {
        		if (srbFileout != null)
        			srbFileout.close();
    		} catch (Exception e) {
    		}
    		try {
        		if (in != null)
        			in.close();
    		} catch (Exception e) {
    		}
		}
		
		//refresh the file information from SRB
        try {
            srbFile.query("resource address netprefix");
		} catch (IOException e) {
			e.printStackTrace();
			throw new SRBException("SRB error: " + e.getMessage());
		}

        // Unlike uploadMasterFile, the result only tells whether the file exists after the server
        // is queried again.
        return (srbFile.exists());
		
	}
	
	public String getStringFromDocument(Document doc) {

		try {
            // An identity transform of the DOM into a string. Any failure is printed and gives
            // null.
            DOMSource domSource = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.transform(domSource, result);
            return writer.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

	}

	public boolean isFileUploadOnly() {
		return fileUploadOnly;
	}

	/**
	 * When true, execute runs only uploadFilesOnly, and this takes priority over jhoveUploadOnly.
	 */
	public void setFileUploadOnly(boolean fileUploadOnly) {
		this.fileUploadOnly = fileUploadOnly;
	}

	public boolean isJhoveUploadOnly() {
		return jhoveUploadOnly;
	}

	public void setJhoveUploadOnly(boolean jhoveUploadOnly) {
		this.jhoveUploadOnly = jhoveUploadOnly;
	}

	/**
	 * Besides deleting old statements in uploadAll, this also stops getStatements from adding the
	 * collection statement.
	 */
	public void setReplace(boolean replace) {
		this.replace = replace;
	}

	public boolean isChildComponent() {
		return isChildComponent;
	}

	/**
	 * Needs a subject ID with the dash at index 10, or getStatements throws.
	 */
	public void setChildComponent(boolean isChildComponent) {
		this.isChildComponent = isChildComponent;
	}

}
