package edu.ucsd.library.jetl.jhove;

import edu.harvard.hul.ois.jhove.App;
import edu.harvard.hul.ois.jhove.Checksum;
import edu.harvard.hul.ois.jhove.ChecksumType;
import edu.harvard.hul.ois.jhove.JhoveBase;
import edu.harvard.hul.ois.jhove.Message;
import edu.harvard.hul.ois.jhove.Module;
import edu.harvard.hul.ois.jhove.RepInfo;
import edu.ucsd.library.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Runs JHOVE on a local file and hands back its report as a KBDataObject. Instances are
 * borrowed with getMyJhoveBase() and handed back with returnMyJhoveBase(), so that the
 * engine and its modules are set up once and reused.
 */
public class MyJhoveBase {

	private static Logger log = Logger.getLogger(MyJhoveBase.class);

	/** the JHOVE configuration shipped on the classpath */
	private static final String CONFIG_RESOURCE = "/jhove.conf";

	/** at most this many idle instances are kept */
	private static final int POOL_SIZE = 5;

	private static LinkedList<MyJhoveBase> pool = new LinkedList<MyJhoveBase>();
	private static String configFile = null;

	private JhoveBase jhoveBase = null;
	private App app = null;

	/**
	 * Sets up JHOVE from jhove.conf with its checksums on. Any failure here is thrown with a
	 * message containing "Configuration", which the upload handlers pass on instead of
	 * swallowing.
	 */
	public MyJhoveBase() throws Exception {
		try {
			jhoveBase = new JhoveBase();
			jhoveBase.init(getConfigFile(), null);
			jhoveBase.setChecksumFlag(true);
			app = App.newAppWithName("JETL");
		} catch (Exception e) {
			throw new Exception("JHOVE Configuration error: " + e.getMessage(), e);
		}
	}

	/**
	 * @return an idle instance from the pool, or a new one when the pool is empty
	 */
	public static synchronized MyJhoveBase getMyJhoveBase() throws Exception {
		if (pool.size() > 0)
			return pool.removeFirst();
		return new MyJhoveBase();
	}

	/**
	 * Hands an instance back to the pool; beyond POOL_SIZE idle instances it is dropped.
	 */
	public static synchronized void returnMyJhoveBase(MyJhoveBase jebase) {
		if (jebase != null && pool.size() < POOL_SIZE && !pool.contains(jebase))
			pool.addLast(jebase);
	}

	/**
	 * JHOVE reads its configuration from a file, so the classpath copy is written to a
	 * temporary file once.
	 */
	private static synchronized String getConfigFile() throws Exception {
		if (configFile == null) {
			InputStream in = MyJhoveBase.class.getResourceAsStream(CONFIG_RESOURCE);
			if (in == null)
				throw new Exception(CONFIG_RESOURCE + " is not on the classpath.");
			File tmp = File.createTempFile("jhove", ".conf");
			tmp.deleteOnExit();
			FileUtils.copy(in, new FileOutputStream(tmp));
			configFile = tmp.getAbsolutePath();
		}
		return configFile;
	}

	/**
	 * Runs the configured modules in their order on the file until one finds it well-formed;
	 * BYTESTREAM, the last, takes any file. (JHOVE's own search, with a null module, fails on
	 * this release.)
	 *
	 * @param filePath the local file
	 * @return the report of the module that accepted the file
	 * @throws Exception when the file cannot be read or JHOVE fails
	 */
	public KBDataObject getJhoveMetaData(String filePath) throws Exception {

		File file = new File(filePath);
		if (!file.isFile() || !file.canRead())
			throw new Exception("Unable to read file " + filePath);

		RepInfo info = null;
		List<Module> modules = jhoveBase.getModuleList();
		for (int i=0; i<modules.size(); i++) {
			info = new RepInfo(file.getAbsolutePath());
			jhoveBase.processFile(app, modules.get(i), false, file, info);
			if (info.getWellFormed() == RepInfo.TRUE)
				break;
		}
		if (info == null)
			throw new Exception("JHOVE Configuration has no module.");

		KBDataObject kobj = new KBDataObject();
		kobj.setLocalFileName(filePath);
		kobj.setReportingModule(info.getModule() != null ? info.getModule().getName() : "");
		kobj.setFormat(notNull(info.getFormat()));
		kobj.setVersion(notNull(info.getVersion()));
		kobj.setMIMEtype(notNull(info.getMimeType()));
		kobj.setStatus(getStatus(info));
		kobj.setValid(info.getWellFormed() == RepInfo.TRUE && info.getValid() == RepInfo.TRUE);

		// Random access modules (TIFF, JPEG 2000) leave the size unset, and no module sets the
		// last modified date for a local file: both then come from the file.
		kobj.setSize(info.getSize() >= 0 ? info.getSize() : file.length());
		kobj.setDateModified(info.getLastModified() != null ? info.getLastModified() : new Date(file.lastModified()));
		kobj.setDateCreated(info.getCreated());

		List<Checksum> checksums = info.getChecksum();
		for (int i=0; checksums != null && i<checksums.size(); i++) {
			Checksum checksum = checksums.get(i);
			if (checksum.getType() == ChecksumType.CRC32)
				kobj.setCheckSum_CRC32(checksum.getValue());
			else if (checksum.getType() == ChecksumType.MD5)
				kobj.setChecksum_MD5(checksum.getValue());
			else if (checksum.getType() == ChecksumType.SHA1)
				kobj.setChecksum_SHA(checksum.getValue());
		}

		List<String> messages = new ArrayList<String>();
		List<Message> infoMessages = info.getMessage();
		for (int i=0; infoMessages != null && i<infoMessages.size(); i++) {
			Message message = infoMessages.get(i);
			messages.add(message.getClass().getSimpleName() + ": " + message.getMessage()
					+ (message.getSubMessage() != null ? ": " + message.getSubMessage() : "")
					+ (message.getOffset() != Message.NULL ? " (offset " + message.getOffset() + ")" : ""));
		}
		kobj.setMessages(messages);

		log.debug("JHOVE " + kobj.getReportingModule() + " on " + filePath + ": " + kobj.getStatus());
		return kobj;

	}

	/**
	 * The status in JHOVE's words, e.g. "Well-Formed and valid".
	 */
	private static String getStatus(RepInfo info) {
		int wellFormed = info.getWellFormed();
		if (wellFormed == RepInfo.TRUE) {
			int valid = info.getValid();
			if (valid == RepInfo.TRUE)
				return "Well-Formed and valid";
			else if (valid == RepInfo.FALSE)
				return "Well-Formed, but not valid";
			else
				return "Well-Formed";
		} else if (wellFormed == RepInfo.FALSE)
			return "Not well-formed";
		else
			return "Unknown";
	}

	private static String notNull(String value) {
		return value == null ? "" : value;
	}

}
