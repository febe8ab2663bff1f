/*
 * Copies one source file into a file store and records its technical metadata as triples, both in
 * the triple store and as an RDF/XML file stored next to it. A caller sets the subject ID with
 * setSubjectId and the mode flags, then calls execute, which runs uploadFilesOnly,
 * uploadJhoveDataOnly or uploadAll. These paths fill the shared kobj through extractMetadata, copy
 * the file under the name from arkFileName, and turn kobj into statements with getStatements for
 * jhoveIngesting to store. The flags jhoveExtracted, fileIngested and jhoveIngested persist
 * between calls, so calling again on the same instance skips the steps that already succeeded.
 * isFileLoaded asks the triple store whether a subject already holds the same file name and path.
 */
package edu.ucsd.library.jetl;

import edu.ucsd.itd.dams.utilities.share.TripleStoreUtils;
import edu.ucsd.library.jetl.jhove.KBDataObject;
import edu.ucsd.library.jetl.jhove.MyJhoveBase;
import edu.ucsd.library.jetl.organizer.UploadTaskOrganizer;
import edu.ucsd.library.xdre.srb.Checksum;
import edu.ucsd.library.xdre.srb.FileStore;
import edu.ucsd.library.xdre.srb.FileStoreException;
import edu.ucsd.library.xdre.srb.FileStoreUtil;
import edu.ucsd.library.xdre.srb.LocalStore;
import edu.ucsd.library.xdre.triplestore.BindingIterator;
import edu.ucsd.library.xdre.triplestore.Identifier;
import edu.ucsd.library.xdre.triplestore.Statement;
import edu.ucsd.library.xdre.triplestore.StatementIterator;
import edu.ucsd.library.xdre.triplestore.TripleStore;
import edu.ucsd.library.xdre.triplestore.TripleStoreException;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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

/**
 * This class is to ingest files to local store
 *
 */
public class LocalStoreUploadTaskHandler
{
    public static  int bufferSize = 10240;
    public static String filePaths = "";

    /**
     * Query template whose FILENAMEVALUE and FILEPATHVALUE placeholders isFileLoaded fills with
     * escaped values. Its two predicates are the ones getStatements fills with the file's name and
     * its path value, so a match finds the subject that an earlier ingest of the same file
     * created.
     */
    public static String FILEPATH_SPARQL = "PREFIX ns: <http://libraries.ucsd.edu/ark:/20775/> " +
                            " SELECT ?SUBJECT WHERE {?SUBJECT ns:bb50179366 'FILENAMEVALUE' . ?SUBJECT ns:bb9762023m 'FILEPATHVALUE'}";

    /**
     * The two arrays line up by index, 20 entries each, with each display key at the same position
     * as its brace-wrapped reference name. A change to one array needs the same change at the same
     * position in the other.
     */
    public static final String[] MCATATTRIBUTE_KEY = {"Filename", "File Prefix", "Upload date", "Date Created", "Size",
        "KB Entity", "checksum crc32", "checksum MD5", "checksum SHA-1", "Reporting Module", "Format", "Version", "Status",
        "Valid", "mimetype", "signatures", "Profile", "Messages", "Properties", "ArkID"};
    public static final String[] MCATATTRIBUTE_REFNAME = {"{filename}", "{fileprefix}", "{currentdate}", "{datecreated}", "{size}",
        "{kbentity}", "{checksumcrc32}", "{checksummd5}", "{checksumsha1}", "{reportingmodule}", "{format}", "{version}", "{status}",
        "{valid}", "{mimetype}", "{signatures}", "{profile}", "{messages}", "{properties}", "{arkid}"};

    private static Logger log = Logger.getLogger(UploadTaskHandler.class);
    private String collectionId = null;
    /**
     * Composed by setSubjectId. The upload methods require at least 10 characters, and the first
     * 10 are used as the base ID when writing to a non-local store and when linking child
     * components.
     */
    private String subjectId = null;
    /**
     * Appended to the base ARK with a dash by setSubjectId, so it must be set before that call to
     * take effect.
     */
    private String contentId = null;
    private String srcFileName = null;
    private FileStore fileStore = null;
    private String fsFilePath = null;
    private TripleStoreUtils tsUtils = null;
    private String message = "";
    /**
     * CRC32 of the source, taken from the JHOVE report or computed directly in uploadFilesOnly.
     * uploadMasterFile compares the copied bytes against it when the store is a LocalStore.
     */
    private String srcChecksum = "";
    /**
     * Read by uploadMasterFile when the target already exists. The metadata flag applies to ".xml"
     * sources and the content flag to every other source.
     */
    private boolean overwriteMetadataFiles = true;
    private boolean overwriteContentFiles = true;
    /**
     * When set, uploadAll deletes the earlier metadata triples before inserting new ones, and
     * getStatements leaves out the collection triple.
     */
    private boolean replace = false;
    /**
     * Mode switches read by execute. fileUploadOnly is checked first, so it wins when both are
     * set.
     */
    private boolean fileUploadOnly = false;
    private boolean jhoveUploadOnly = false;
    /**
     * Filled by extractMetadata, and shared by the size check in uploadAll, getStatements,
     * removeJhoveData and uploadRdfFile.
     */
    private KBDataObject kobj = null;
    /**
     * Progress markers. Each is set only after its step succeeds, and the upload methods skip any
     * step whose marker is already true.
     */
    private boolean jhoveExtracted = false;
    private boolean fileIngested = false;
    private boolean jhoveIngested = false;
    private boolean isChildComponent = false;
    /**
     * Milliseconds spent in the last uploadMasterFile copy. It is set even when the copy fails,
     * and getFileStorePath reports it.
     */
    private long timeIngest = 0l;

    public LocalStoreUploadTaskHandler(String contentId, String srcFile, String collectionId, FileStore fileStore, TripleStoreUtils tsUtils)
    {
        // subjectId is not set here, so setSubjectId must be called before execute or any upload
        // method, or they throw.
        this.contentId = contentId;
        this.srcFileName = srcFile;
        this.collectionId = collectionId;
        this.fileStore = fileStore;
        this.tsUtils = tsUtils;
    }

    public boolean execute() throws Exception
    {
        // A subject shorter than 10 characters is rejected before any work. For example
        // "bb12345678" passes, while a null ID or "bb123" throws.
        if (subjectId == null || subjectId.length() < 10)
        {
            throw new Exception("Invalid Subject ID: " + subjectId);
        }

        // fileUploadOnly is tested before jhoveUploadOnly, and the full upload runs only when
        // neither flag is set.
        if (fileUploadOnly)
        {
            return uploadFilesOnly();
        }
        else if (jhoveUploadOnly)
        {
            return uploadJhoveDataOnly(true);
        }
        else
        {
            return uploadAll();
        }
    }

    public boolean uploadAll() throws Exception
    {
        // Runs three steps in order: JHOVE extraction, file copy, then triple ingest. Each step is
        // skipped if its flag already shows success, and the triple step runs only after the file
        // is in the store.
        if (subjectId == null || subjectId.length() < 10)
        {
            throw new Exception("Invalid Subject ID: " + subjectId);
        }

        // Run JHOVE utility
        try
        {
            if (!jhoveExtracted)
            {
                extractMetadata(true);
                // The JHOVE CRC32 becomes the reference that uploadMasterFile compares the copied
                // bytes against.
                srcChecksum = kobj.getCheckSum_CRC32();
                jhoveExtracted = true;
            }
        }
        catch(Exception e)
        {
            // Only errors whose message mentions "Configuration" propagate. Any other extraction
            // error (printed by extractMetadata) makes the call return false before the file is
            // loaded, and jhoveExtracted stays false, so a later call tries the extraction again.
            if (e.getMessage() != null && e.getMessage().indexOf("Configuration") >= 0)
            {
                log.error("Error JHOVE Engine: " + e.getMessage());
                throw e;
            }
            return false;
        }

        // Load file to the file store
        if (!fileIngested)
        {
            // For example, subject "bb12345678" with source "a.tif" gives
            // "20775-bb12345678-1-1.tif".
            String arkFileName = arkFileName(subjectId, srcFileName, 1);
            fileIngested = uploadMasterFile(fileStore, arkFileName);
            // Splitting on the first two dashes, "20775-bb12345678-1-1.tif" becomes "20775",
            // "bb12345678" and "1-1.tif". The last two parts locate the file through getPath.
            String []parts = arkFileName.split("-", 3);
            fsFilePath = fileStore.getPath(parts[1], parts[2]);
            if (fileIngested)
            {
                // The size JHOVE measured must equal the stored length. On a mismatch fileIngested
                // goes back to false, so the triple step is skipped and a later call copies the
                // file again.
                if (kobj.getSize() != FileStoreUtil.length(fileStore, arkFileName))
                {
                    fileIngested = false;
                    log.error("Failed to load " + srcFileName + (collectionId != null ? " in " + collectionId : "") +
                            " to " + fsFilePath + ": length doesn't match.");
                }
                else
                {
                    log.info("Loaded " + srcFileName + (collectionId != null ? " in " + collectionId : "") +
                            " to " + fsFilePath);
                }
            }
        }

        // Ingest metadata to triplestore
        if (!jhoveIngested && fileIngested)
        {
            // Reconnects before any triple store call, because removeJhoveData and jhoveIngesting
            // both use tsUtils.
            if (!tsUtils.isConnected())
            {
                tsUtils.refresh();
            }
            if (replace)
            {
                // Old metadata is deleted before the new statements are built and inserted. This
                // also removes the size triple, so the insert check in jhoveIngesting lets the new
                // statements through.
                removeJhoveData();
            }
            jhoveIngested = jhoveIngesting(kobj);
        }

        // Returns true only when all three flags are set. An earlier success from a previous call
        // counts toward this.
        return (jhoveExtracted && fileIngested && jhoveIngested);
    }

    public boolean uploadJhoveDataOnly(boolean includeChecksum) throws Exception
    {
        // Same extraction as uploadAll, but no file is copied. The triples and the RDF file are
        // written without checking the store for the source file.
        if (subjectId == null || subjectId.length() < 10)
        {
            throw new Exception("Invalid Subject ID: " + subjectId);
        }

        // Run JHOVE utility
        try
        {
            if (!jhoveExtracted)
            {
                extractMetadata(true);
                srcChecksum = kobj.getCheckSum_CRC32();
                jhoveExtracted = true;
            }
        }
        catch(Exception e)
        {
            if (e.getMessage() != null && e.getMessage().indexOf("Configuration") >= 0)
            {
                log.error("Error JHOVE Engine: " + e.getMessage());
                throw e;
            }
            return false;
        }

        // Ingest metadata to triplestore
        if (!jhoveIngested)
        {
            if (!tsUtils.isConnected())
            {
                tsUtils.refresh();
            }
            // With the CRC32 cleared, appendLiteralStatement skips it because the value is null,
            // so no CRC32 triple or RDF element is produced. srcChecksum has already been taken by
            // then. execute always passes true.
            if (!includeChecksum)
            {
                kobj.setCheckSum_CRC32(null);
            }
            jhoveIngested = jhoveIngesting(kobj);
        }

        return (jhoveExtracted && jhoveIngested);
    }

    public boolean uploadFilesOnly() throws Exception
    {
        // Copies the file without JHOVE. An existing stored copy whose CRC32 matches the source
        // counts as already ingested.
        if (subjectId == null || subjectId.length() < 10)
        {
            throw new Exception("Invalid Subject ID: " + subjectId);
        }

        // Compare file checksum with ingested file when the file is already ingested
        if (!fileIngested)
        {
            // Builds a bare KBDataObject that holds only the local file name and the ARK ID. It
            // carries no size or checksums.
            extractMetadata(false);

            // Check if existing file in the filestore has matched checksum
            String arkFileName = arkFileName(subjectId, srcFileName, 1);
            InputStream in = null;
            InputStream srcIn = null;
            boolean fExists = FileStoreUtil.exists(fileStore, arkFileName);
            boolean crcChecksumMatched = false;
            try
            {
                srcIn = new FileInputStream(srcFileName);
                // The CRC32 is computed by reading the whole source. uploadMasterFile later
                // compares the copied bytes against this value.
                srcChecksum = Checksum.checksums(srcIn, null, "crc32");
                if (fExists)
                {
                    in = FileStoreUtil.getInputStream(fileStore, arkFileName);
                    // Only when the target exists is it read back and its CRC32 compared with the
                    // source's.
                    crcChecksumMatched = srcChecksum.equals(Checksum.checksums(in, null, "crc32"));
                }
            }
            finally
            {
                // Both streams are closed even when checksumming throws. close accepts null, so a
                // missing target stream is fine.
                close(srcIn);
                close(in);
                srcIn = null;
                in = null;
            }

            // Load file to the file store
            String []parts = arkFileName.split("-", 3);
            fsFilePath = fileStore.getPath(parts[1], parts[2]);
            // A matching existing copy is accepted without writing. Otherwise uploadMasterFile
            // runs, and it may trash the old copy or refuse, depending on the overwrite flags.
            if (fExists && crcChecksumMatched)
            {
                fileIngested = true;
                log.info("File " + srcFileName +
                    (collectionId != null ? " in " + collectionId : "") + " was ingested previously.");
            }
            else
            {
                fileIngested = uploadMasterFile(fileStore, arkFileName);
                if (fileIngested)
                {
                    // With no JHOVE size available, the local file's length is what the stored
                    // length is checked against.
                    if (new File(srcFileName).length() != FileStoreUtil.length(fileStore, arkFileName))
                    {
                        fileIngested = false;
                        log.error("Failed to load " + srcFileName + (collectionId != null ? " in " + collectionId : "") +
                                " to " + fsFilePath + ": length doesn't match.");
                    }
                    else
                    {
                        log.info("Loaded " + srcFileName + (collectionId != null ? " in " + collectionId : "") +
                                " to " + fsFilePath);
                    }
                }
                else
                {
                    // Reached when uploadMasterFile returned false, either because an existing
                    // target was kept or because the copy did not end with the target present.
                    log.error("Failed to ingest file " + srcFileName + (collectionId != null ? " in " + collectionId : "") +
                            " to " + fsFilePath + ": destination file doesn't exist.");
                }
            }
        }

        return fileIngested;
    }

    public boolean uploadMasterFile(FileStore fs, String arkFileName) throws FileStoreException, IOException
    {
        // Returns whether the target exists after the write. Along the LocalStore path, a checksum
        // mismatch also makes it return false.
        boolean overwrite = false;
        if (FileStoreUtil.exists(fs, arkFileName))
        {
            // Check if overwrite is set
            if (srcFileName.endsWith(".xml"))
            {
                overwrite = overwriteMetadataFiles;
            }
            else
            {
                overwrite = overwriteContentFiles;
            }
            // An existing target is trashed when the overwrite flag for its kind is set (".xml"
            // means metadata, anything else is content) or when it is empty. Otherwise it stays in
            // place, nothing is written and the call returns false.
            if (overwrite || FileStoreUtil.length(fs, arkFileName) == 0)
            {
                FileStoreUtil.trash(fs, arkFileName);
            }
            else
            {
                return false;
            }
        }

        File fsFile = null;
        InputStream srcIn = null;
        OutputStream fsOut = null;
        String checksum = "";
        long startTime = System.currentTimeMillis();
        try
        {
            srcIn = new FileInputStream(srcFileName);
            // A store other than LocalStore receives the stream through FileStore.write, keyed by
            // the first 10 characters of the subject. This path computes no checksum.
            if (!(fileStore instanceof LocalStore))
            {
                fileStore.write((subjectId.length() > 10) ? subjectId.substring(0, 10) : subjectId,
                                arkFileName, srcIn);
            }
            else
            {
                // On a LocalStore the target file is resolved directly, and its parent directories
                // and the file are created if they are missing before it is opened for writing.
                fsFile = FileStoreUtil.getFile(fs, arkFileName);
                File fsFileDir = fsFile.getParentFile();
                if (!fsFileDir.exists() && !fsFileDir.mkdirs())
                {
                    throw new IOException("Unable to cerate path: " + fsFileDir.getAbsolutePath());
                }
                if (!fsFile.exists() && !fsFile.createNewFile())
                {
                    throw new IOException("Unable to create file: " + fsFile.getAbsolutePath());
                }

                fsOut = new FileOutputStream(fsFile);
                // Copies the source into the target while computing the CRC32 of the bytes in the
                // same pass. The result must equal srcChecksum for the copy to count.
                checksum = Checksum.checksums(srcIn, fsOut, "crc32");
                if (!checksum.equals(srcChecksum))
                {
                    log.error("Failed to load " + srcFileName + (collectionId != null ? " in " + collectionId : "") +
                            " to " + fsFilePath + ": checksum doesn't match.");
                    return false;
                }
            }
        }
        finally
        {
            // Runs in finally, so the elapsed time and the stream closing also happen when the
            // copy fails or throws.
            timeIngest = System.currentTimeMillis() - startTime;
            close(srcIn);
            close(fsOut);
            srcIn = null;
            fsOut = null;
        }

        // Existence is re-checked in the store instead of trusting the write call.
        return FileStoreUtil.exists(fs, arkFileName);
    }

    private boolean jhoveIngesting(KBDataObject kobj) throws Exception
    {
        // The result reports only the RDF file upload. A triple insert that throws propagates
        // instead.
        boolean rdfUploaded = false;
        List stmts = getStatements(kobj);
        rdfUploaded = uploadRdfFile(kobj, stmts);
        // A size triple (the predicate getStatements fills with kobj's size) already on the
        // subject is taken as a sign that the metadata is present, so the insert is skipped and
        // repeated runs add no duplicate triples.
        if (!tsUtils.hasPredicate(subjectId, "bb9898527w"))
        {
            tsUtils.insertStatements(stmts);
        }
        return rdfUploaded;
    }

    /**
     *  Insert the collection and component count triples for a complex object
     * @return always <b>true</b>
     * @throws TripleStoreException occured while accessing the triple store
     */
    public boolean insertComplexObjectStatements(String subjectId, int numComponents, String collectionId) throws TripleStoreException
    {
        // The parameters shadow the subjectId and collectionId fields, so the caller's values are
        // used here and not the handler's.
        List<Statement> statements = new ArrayList<Statement>();
        Statement stmt = null;

        // Add collection and component count triples if not present
        boolean hasStmtComponent = tsUtils.hasPredicate(subjectId, "bb0239751d");
        if (!hasStmtComponent)
        {
            // With a null collectionId, only the component count triple is added. The count is
            // stored as its decimal string, for example 3 becomes "3".
            if (collectionId != null)
            {
                stmt = new Statement(TripleStoreUtils.createIdentifier(subjectId),
                    TripleStoreUtils.createIdentifier("bb98644023"), collectionId);
                statements.add(stmt);
            }
            stmt = new Statement(TripleStoreUtils.createIdentifier(subjectId),
                    TripleStoreUtils.createIdentifier("bb0239751d"), String.valueOf(numComponents));
            statements.add(stmt);
        }

        tsUtils.insertStatements(statements);

        return true;
    }

    private void extractMetadata(boolean jhove) throws Exception
    {
        // jhove true runs the JHOVE engine on the source. false only creates an empty data object.
        if (jhove)
        {
            MyJhoveBase jebase = null;
            try
            {
                // Takes an engine from a shared pool. The finally block hands it back on both
                // success and failure.
                jebase = MyJhoveBase.getMyJhoveBase();
                kobj = jebase.getJhoveMetaData(srcFileName);
            }
            catch (Exception e)
            {
                // The trace is printed here and the exception rethrown. Callers decide by the
                // message whether it is a configuration error.
                e.printStackTrace();
                throw e;
            }
            finally
            {
                if (jebase != null)
                {
                    MyJhoveBase.returnMyJhoveBase(jebase);
                }
            }
        }
        else
        {
            kobj = new KBDataObject();
            kobj.setLocalFileName(srcFileName);
        }

        // For example subject "bb12345678" gives "20775/bb12345678". uploadRdfFile turns the slash
        // into a dash to name the RDF file.
        String arkID = "20775/" + subjectId;
        kobj.setArkID(arkID);
    }

    public KBDataObject getJhoveReport() throws Exception
    {
        // Run JHOVE utility
        try
        {
            // Extracts only once per instance. When the failure is not a configuration error it is
            // swallowed, and the method returns kobj as it stood before: null if nothing was
            // extracted yet.
            if (!jhoveExtracted)
            {
                extractMetadata(true);
                srcChecksum = kobj.getCheckSum_CRC32();
                jhoveExtracted = true;
            }
        }
        catch(Exception e)
        {
            if (e.getMessage() != null && e.getMessage().indexOf("Configuration") >= 0)
            {
                log.error("Error JHOVE Engine: " + e.getMessage());
                throw e;
            }
        }

        return kobj;
    }

    /**
     *  Get the name of the collection which the file to ingest to
     * @return collection name
     */
    public String getCollectionId()
    {
        return collectionId;
    }

    /**
     *  Set the name of the collection where the file to ingest to
     * @param the collection name
     */
    public void setCollectionId(String collectionId)
    {
        this.collectionId = collectionId;
    }

    /**
     *  Get the source file name
     * @return the file name
     */
    public String getFileName()
    {
        return srcFileName;
    }

    /**
     * @return the file path in file store and the time spent on ingestion
     */
    public String getFileStorePath()
    {
        // Gives, for example, the store path, a tab and "1532 millis". Before any upload it gives
        // "null", a tab and "0 millis".
        return (fsFilePath + "\t" + timeIngest + " millis");
    }

    /**
     *  Set the name of source file
     * @param the source file name
     */
    public void setFileName(String fileName)
    {
        this.srcFileName = fileName;
    }

    /**
     *  Set the triple store
     * @param tsName is the triple store name
     */
    public void setTripleStore(TripleStore ts, String tsName)
    {
        // Replaces any TripleStoreUtils given to the constructor with a new one built around ts.
        tsUtils = new TripleStoreUtils(ts, tsName);
    }

    /**
     *  Set TripleStoreUtils
     * @param tsUtils is the triple store utility
     */
    public void setTsUtils(TripleStoreUtils tsUtils)
    {
        this.tsUtils = tsUtils;
    }

    /**
     *  Get the job message
     * @return the job status message
     */
    public String getMessage()
    {
        return message;
    }

    /**
     *  Set the job message
     * @param message is the job status message
     */
    public void setMessage(String message)
    {
        this.message = message;
    }

    /**
     *  Get JHOVE ingestion status
     * @return <b>true</b> if the jhove ingestion is complete. Otherwise return <b>false</b>.
     */
    public boolean isJhoveIngested()
    {
        return jhoveIngested;
    }

    /**
     *  Set the JHOVE ingestion status
     * @param <b>true</b> is the jhove ingestion
     */
    public void setJhoveIngested(boolean jhoveIngested)
    {
        // Presetting these flags to true makes the upload methods skip the matching steps.
        this.jhoveIngested = jhoveIngested;
    }

    /**
     *  Get file ingestion status
     * @return the <b>true</b> is the file has been ingested. Otherwise return <b>false</b>.
     */
    public boolean isSrbFileIngested()
    {
        return fileIngested;
    }

    /**
     *  Set the file ingestion status
     * @param <b>true</b> is the file has been ingested
     */
    public void setSrbFileIngested(boolean srbFileIngested)
    {
        this.fileIngested = srbFileIngested;
    }

    /**
     *  Get the JHOVE extraction status
     * @return the <b>true</b> is the JHOVE extraction has been completed. Otherwise return <b>false</b>.
     */
    public boolean isJhoveExtracted()
    {
        return jhoveExtracted;
    }

    /**
     *  Set Jhove extraction status
     * @param <b>true</b> is the jhove extraction completed
     */
    public void setJhoveExtracted(boolean jhoveExtracted)
    {
        this.jhoveExtracted = jhoveExtracted;
    }

    /**
     *  Get the ARK ID for the source object
     * @return the subject ID
     */
    public String getSubjectId()
    {
        return subjectId;
    }

    /**
     *  Set the ARK ID for this complex object
     * @param subject ID is the base subject ID
     */
    public String setSubjectId(String ark)
    {
        // ARK ID for complex object is:
        //    <base ARK>-[component-ID]
        this.subjectId = ark + ((contentId != null && contentId.length() > 0) ? "-" + contentId : "");
        // With ark "bb12345678" and contentId "2" the stored ID is "bb12345678-2". A null or empty
        // contentId leaves "bb12345678". The composed ID is returned so the caller can use it
        // directly.
        return this.subjectId;
    }

    public TripleStoreUtils getTsUtils()
    {
        return tsUtils;
    }

    /**
     *  Get the list of statments for the source object
     * @throws Exception occured while accessing data
     */
    public List getStatements(KBDataObject kobj) throws Exception
    {
        // Builds the triples for kobj in memory and writes nothing. The list is then written to
        // the RDF file and to the triple store.
        DateFormat dateFormat = getTripleStoreDateFormat();
        String arkId = kobj.getArkID();
        // The ARK must be set, which extractMetadata always does. The check guards callers that
        // pass in their own object.
        if (arkId == null || arkId.length() == 0)
        {
            throw new Exception("Invalid ARK for dataobject: " + kobj.getLocalFileName());
        }

        File file = new File(kobj.getLocalFileName());
        List<Statement> statements = new ArrayList<Statement>();
        try
        {
            // Add collection triple if needed
            if (!kobj.getArkID().contains("-") && !jhoveUploadOnly && !replace)
            {
                // The collection triple is added only for a base subject (an ARK without a dash),
                // outside JHOVE-only mode and without replace. In that case a missing collection
                // is an error.
                if (collectionId == null)
                {
                    throw new Exception("Category for " + file.getAbsolutePath() + " is not defined.");
                }
                appendLiteralStatement(subjectId, "bb98644023", collectionId, statements);
            }
            // appendLiteralStatement skips null or empty values, so any value kobj lacks, such as
            // a missing checksum or duration, gets no triple.
            appendLiteralStatement(subjectId, "bb50179366", file.getName(), statements);
            appendLiteralStatement(subjectId, "bb9762023m", UploadTaskOrganizer.getFilePathValue(file), statements);
            appendLiteralStatement(subjectId, "bb11612441", kobj.getChecksum_SHA(), statements);
            appendLiteralStatement(subjectId, "bb11953778", kobj.getCheckSum_CRC32(), statements);
            appendLiteralStatement(subjectId, "bb9864393h", kobj.getChecksum_MD5(), statements);
            // The upload time and the file's modification time are both formatted with the pattern
            // "yyyy-MM-dd'T'HH:mm:ss".
            appendLiteralStatement(subjectId, "bb72705253", dateFormat.format(new Date()), statements);
            // This size triple is the one jhoveIngesting checks to decide whether the triples were
            // inserted before.
            appendLiteralStatement(subjectId, "bb9898527w", String.valueOf(kobj.getSize()), statements);
            appendLiteralStatement(subjectId, "bb8601585f", dateFormat.format(kobj.getDateModified()), statements);
            appendLiteralStatement(subjectId, "bb37551253", kobj.getFormat(), statements);
            appendLiteralStatement(subjectId, "bb2458187x", kobj.getVersion(), statements);
            appendLiteralStatement(subjectId, "bb7236839z", kobj.getDuration(), statements);
            if (isChildComponent)
            {
                // A child ID must have its dash at index 10. For example "bb12345678-2" passes,
                // and the base "bb12345678" gets a triple pointing at the full child ID.
                if (subjectId.indexOf("-") != 10)
                {
                    throw new Exception("Invalid subject ID " + subjectId + " for child component.");
                }
                appendLiteralStatement(subjectId.substring(0, 10),
                        "bb1502546x", subjectId, statements);
            }

            return statements;
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    public void removeJhoveData() throws Exception
    {
        // Builds the deletion list for the metadata triples getStatements writes, plus the
        // bb0444526n predicate. Most entries carry no object value, while the duration and
        // child-link entries carry the literal values getStatements would produce.
        List<Statement> statements = new ArrayList<Statement>();
        Identifier subject = TripleStoreUtils.createIdentifier(subjectId);
        try
        {
            appendStatement(subject, TripleStoreUtils.createIdentifier("bb50179366"), null, statements);
            appendStatement(subject, TripleStoreUtils.createIdentifier("bb9762023m"), null, statements);
            appendStatement(subject, TripleStoreUtils.createIdentifier("bb0444526n"), null, statements);
            appendStatement(subject, TripleStoreUtils.createIdentifier("bb11953778"), null, statements);
            appendStatement(subject, TripleStoreUtils.createIdentifier("bb11612441"), null, statements);
            appendStatement(subject, TripleStoreUtils.createIdentifier("bb9864393h"), null, statements);
            appendStatement(subject, TripleStoreUtils.createIdentifier("bb72705253"), null, statements);
            appendStatement(subject, TripleStoreUtils.createIdentifier("bb9898527w"), null, statements);
            appendStatement(subject, TripleStoreUtils.createIdentifier("bb8601585f"), null, statements);
            appendStatement(subject, TripleStoreUtils.createIdentifier("bb37551253"), null, statements);
            appendStatement(subject, TripleStoreUtils.createIdentifier("bb2458187x"), null, statements);
            appendLiteralStatement(subjectId, "bb7236839z", kobj.getDuration(), statements);
            // Unlike getStatements, a child ID without a dash at index 10 is skipped silently here
            // instead of throwing.
            if (isChildComponent && subjectId.indexOf("-") == 10)
            {
                appendLiteralStatement(subjectId.substring(0, 10),
                        "bb1502546x", subjectId, statements);
            }
        }
        catch (Exception e)
        {
            throw e;
        }

        // The delete runs only after the whole list is built, so an exception while building it
        // leaves the store unchanged.
        tsUtils.deleteStatements(statements);
    }

    public String isFileLoaded() throws TripleStoreException
    {
        File file = new File(srcFileName);
        // Escaping keeps quotes in names from ending the single-quoted literal early. For example
        // a'b.tif becomes a\'b.tif.
        String sparql = FILEPATH_SPARQL.replace("FILENAMEVALUE", escapeLiteral(file.getName()));
        sparql = sparql.replace("FILEPATHVALUE", escapeLiteral(UploadTaskOrganizer.getFilePathValue(file)));
        String existURI = null;
        boolean isLoaded = false;
        BindingIterator bit = null;
        StatementIterator sit = null;
        try
        {
            String subjectURI = null;
            Map result = null;
            bit = tsUtils.twinqlSelect(sparql);
            while (bit.hasNext())
            {
                result = bit.nextBinding();
                subjectURI = (String)result.get("SUBJECT");
                String subId = TripleStoreUtils.getSubjectIdFromUrl(subjectURI);
                try
                {
                    // With a collection set, the match counts only if its base subject (the first
                    // 10 characters) has a collection triple equal to collectionId.
                    if (collectionId != null && collectionId.length() > 0)
                    {
                        if (subId.length() > 0)
                        {
                            subId = subId.substring(0, 10);
                        }
                        sit = tsUtils.listLiteralStatements(subId, "bb98644023", collectionId);
                        if (sit.hasNext())
                        {
                            isLoaded = true;
                            break;
                        }
                    }
                    else if (subId.indexOf("-") < 0 || (this.subjectId != null && subId.length() == this.subjectId.length()))
                    {
                        // Without a collection, a base subject (no dash) matches, and so does any
                        // subject whose ID has the same length as this handler's. For example the
                        // current "bb12345678-2" would also match "bb12345678-3".
                        isLoaded = true;
                        break;
                    }
                }
                finally
                {
                    if (sit != null)
                    {
                        sit.close();
                    }
                }
            }

            if (isLoaded)
            {
                // A URI given as "<x>" is returned as "x". A bare URI is returned as it is.
                if (subjectURI.startsWith("<") && subjectURI.endsWith(">"))
                {
                    subjectURI = subjectURI.substring(1, subjectURI.length() - 1);
                }
                existURI = subjectURI;
            }

            return existURI;
        }
        finally
        {
            // The binding iterator is closed whether the loop finds a match, finds nothing or
            // throws.
            if (bit != null)
            {
                bit.close();
            }
        }
    }

    // Escape a value for use inside a single-quoted query literal
    private static String escapeLiteral(String value)
    {
        // Backslashes are doubled before quotes are escaped, so the backslash added in front of a
        // quote is not doubled again. For example a\b'c becomes a\\b\'c.
        if (value == null)
        {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    public void appendLiteralStatement(String subjectId,
                                        String predicateId,
                                        String object,
                                        List<Statement> statements) throws Exception
    {
        // Subject and predicate are trimmed in place inside the condition, and a blank one throws.
        // A null or empty object is skipped without error, which is how getStatements leaves out
        // missing values.
        if (subjectId == null || (subjectId = subjectId.trim()).length() == 0 ||
                predicateId == null || (predicateId = predicateId.trim()).length() == 0)
        {
            throw new Exception("Invalid triple -> subject " + subjectId + ", predicate " + predicateId + ", object: " + object);
        }
        if (object != null && object.length() > 0)
        {
            statements.add(new Statement(TripleStoreUtils.createIdentifier(subjectId),
                TripleStoreUtils.createIdentifier(predicateId),
                object));
        }
    }

    public void appendLiteralStatement(Identifier subject,
                                        Identifier predicate,
                                        String object,
                                        List<Statement> statements) throws Exception
    {
        // Identifier variant with the same rule: a null subject or predicate throws, and an empty
        // object adds nothing.
        if (subject == null || predicate == null)
        {
            throw new Exception("Invalid triple -> subject " + subject + ", predicate " + predicate + ", object: " + object);
        }
        if (object != null && object.length() > 0)
        {
            statements.add(new Statement(subject, predicate, object));
        }
    }

    public void appendStatement(Identifier subject,
                                    Identifier predicate,
                                    Identifier object,
                                    List<Statement> statements) throws Exception
    {
        // Only the subject is checked. A null predicate or object is accepted, which
        // removeJhoveData relies on when it lists predicates with no object.
        if (subject == null)
        {
            throw new Exception("Invalid triple -> subject " + subject + ", predicate " + predicate + ", object: " + object);
        }
        statements.add(new Statement(subject, predicate, object));
    }

    public static DateFormat getMcatDateFormat()
    {
        // Uses the pattern "yyyy-MM-dd-HH.mm.ss". Each call returns a new formatter, so callers
        // share no formatter state.
        return new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss");
    }
    public static DateFormat getTripleStoreDateFormat()
    {
        // Uses the ISO-like pattern "yyyy-MM-dd'T'HH:mm:ss", and getStatements uses it for both
        // date triples. Each call returns a new instance.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    }

    /**
     * <ol>
     * <li> Get the base directory for the ARK ID</li>
     * <li> This method is specific to the ARK formatting
     * </ol>
     * @param subjectId is the ARK base ID
     */
    public static String directoryPath(String subjectId)
    {
        // Splits the first 10 characters into five two-character levels, so "bb12345678" gives
        // "20775/bb/12/34/56/78". An ID shorter than 10 characters throws
        // StringIndexOutOfBoundsException.
        return "20775/" + subjectId.substring(0,2) +
            "/" + subjectId.substring(2,4) +
            "/" + subjectId.substring(4,6) +
            "/" + subjectId.substring(6,8) +
            "/" + subjectId.substring(8,10);
    }

    /**
     * <ol>
     * <li> Get the file name in the file store for the ARK ID</li>
     * <li> This method is specific to the ARK formatting
     * </ol>
     * @param subjectId is the ARK base ID
     * @param fileName is the object file name
     */
    public static String arkFileName(String subjectId, String fileName, int versionNo)
    {
        // A 10-character base ID gets "-1-1" appended, and a component ID is used as it is. The
        // extension is taken from the last dot of the file's own name. For example, "bb12345678" with
        // "x/a.tif" gives "20775-bb12345678-1-1.tif", and "bb12345678-2" gives
        // "20775-bb12345678-2.tif". A name with no dot gets no extension, e.g.
        // "20775-bb12345678-1-1". versionNo does not affect the result.
        String name = new File(fileName).getName();
        return "20775-" + ((subjectId.length() == 10) ? subjectId + "-1-1" : subjectId) +
                ((name.indexOf('.') >= 0) ? name.substring(name.lastIndexOf('.')) : "");
    }

    public boolean uploadRdfFile(KBDataObject kobj, List statements) throws Exception
    {
        // Builds one rdf:Description for kobj's ARK, with one child element for each statement. It
        // then stores the serialized XML in the file store and checks the stored length.
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = docFactory.newDocumentBuilder();

        // Create container
        Document rdfDoc = builder.newDocument();
        Element rdfRootNode = rdfDoc.createElement("rdf:RDF");
        rdfRootNode.setAttribute("xmlns:rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
        rdfRootNode.setAttribute("xmlns", "http://libraries.ucsd.edu/ark:/20775/");
        rdfDoc.appendChild(rdfRootNode);
        Element rdfDescNode = rdfDoc.createElement("rdf:Description");
        rdfDescNode.setAttribute("rdf:about", "http://libraries.ucsd.edu/ark:/" + kobj.getArkID());
        rdfRootNode.appendChild(rdfDescNode);

        // Create RDF for triples
        for (int i = 0; i < statements.size(); i++)
        {
            Statement statement = (Statement) statements.get(i);
            // The predicate may print as "<...>". The brackets are stripped and the part after the
            // last slash becomes the element name, for example "<.../bb50179366>" gives
            // "bb50179366".
            String fullPredicate = statement.getPredicate().toString();
            if (fullPredicate.endsWith(">"))
            {
                fullPredicate = fullPredicate.substring(1, fullPredicate.length() - 1);
            }
            String predicate = fullPredicate.substring(fullPredicate.lastIndexOf("/") + 1, fullPredicate.length());
            Element predicateNode = rdfDoc.createElement(predicate);
            // Each element takes the statement's literal as text. The child-link statement is also
            // serialized under this single Description, even though its subject is the base ID.
            predicateNode.setTextContent(statement.getLiteral());
            rdfDescNode.appendChild(predicateNode);
        }

        // Upload RDF file
        String ark = kobj.getArkID();
        String rdfString = getStringFromDocument(rdfDoc);
        // ARK "20775/bb12345678" gives "20775-bb12345678-rdf.xml", so each subject has one RDF
        // file and a rerun writes to the same name.
        String rdfFileName = ark.replace("/", "-") + "-rdf.xml";
        byte[] rdfBytes = rdfString.getBytes("UTF-8");
        FileStoreUtil.write(fileStore, rdfFileName, rdfBytes);

        // The length is compared against the same encoded bytes that were written.
        boolean uploaded = FileStoreUtil.exists(fileStore, rdfFileName) &&
            (FileStoreUtil.length(fileStore, rdfFileName) == rdfBytes.length);
        if (!uploaded)
        {
            log.warn("Failed to ingest RDF file " + rdfFileName +
                (collectionId != null ? " in " + collectionId : "") +
                ": destination file doesn't exist.");
        }

        return uploaded;
    }

    public String getStringFromDocument(Document doc)
    {
        try
        {
           // An identity transformer serializes the DOM tree into a string. On any failure the
           // trace is printed and null is returned.
           DOMSource domSource = new DOMSource(doc);
           StringWriter writer = new StringWriter();
           StreamResult result = new StreamResult(writer);
           TransformerFactory tf = TransformerFactory.newInstance();
           Transformer transformer = tf.newTransformer();
           transformer.transform(domSource, result);
           return writer.toString();
        }
        catch(Exception ex)
        {
           ex.printStackTrace();
           return null;
        }
    }

    public void close(Closeable closeable)
    {
       // Accepts null and logs close errors instead of throwing, so the finally blocks go on to
       // close the next stream.
       if (closeable != null)
       {
           try
           {
               closeable.close();
           }
           catch (IOException e)
           {
               log.error(e);
           }
       }
    }

    public boolean isFileUploadOnly()
    {
        return fileUploadOnly;
    }

    public void setFileUploadOnly(boolean fileUploadOnly)
    {
        // execute checks this before jhoveUploadOnly, so it takes precedence.
        this.fileUploadOnly = fileUploadOnly;
    }

    public boolean isJhoveUploadOnly()
    {
        return jhoveUploadOnly;
    }

    public void setJhoveUploadOnly(boolean jhoveUploadOnly)
    {
        this.jhoveUploadOnly = jhoveUploadOnly;
    }

    public void setReplace(boolean replace)
    {
        // Affects uploadAll, which deletes the old triples first, and getStatements, which then
        // omits the collection triple.
        this.replace = replace;
    }


    public FileStore getFileStore()
    {
        return fileStore;
    }

    public void setFileStore(FileStore fileStore)
    {
        this.fileStore = fileStore;
    }

    public boolean isChildComponent()
    {
        return isChildComponent;
    }

    public void setChildComponent(boolean isChildComponent)
    {
        // When true, getStatements requires a dash at index 10 of the subject ID and adds a triple
        // that links the base ID to this component.
        this.isChildComponent = isChildComponent;
    }
}
