package edu.ucsd.library.jetl.jhove;

import java.util.Date;
import java.util.List;

/**
 * Technical metadata of one local file, as MyJhoveBase reads it from JHOVE, plus the values the
 * upload handlers add (ARK, SRB checksum). Format, version, status, MIME type and reporting module
 * start as "" and are never null, since the handlers call length() on them.
 */
public class KBDataObject {

	private String localFileName = null;
	private String arkID = null;

	private String checkSum_CRC32 = null;
	private String checksum_MD5 = null;
	private String checksum_SHA = null;
	private String checksum_SRB = null;

	private long size = 0;
	private Date dateModified = null;
	private Date dateCreated = null;

	private String reportingModule = "";
	private String format = "";
	private String version = "";
	private String status = "";
	private boolean valid = false;
	private String MIMEtype = "";
	private List messages = null;

	// Not reported by the image modules JHOVE runs here, so they stay null.
	private String entityID = null;
	private String filePrefix = null;
	private String duration = null;

	public String getLocalFileName() {
		return localFileName;
	}

	public void setLocalFileName(String localFileName) {
		this.localFileName = localFileName;
	}

	/**
	 * @return the ARK, e.g. "20775/bb12345678" or "20775/bb12345678-1-2"
	 */
	public String getArkID() {
		return arkID;
	}

	public void setArkID(String arkID) {
		this.arkID = arkID;
	}

	/**
	 * @return CRC32 as JHOVE writes it: eight lowercase hex digits, zero padded
	 */
	public String getCheckSum_CRC32() {
		return checkSum_CRC32;
	}

	public void setCheckSum_CRC32(String checkSum_CRC32) {
		this.checkSum_CRC32 = checkSum_CRC32;
	}

	public String getChecksum_MD5() {
		return checksum_MD5;
	}

	public void setChecksum_MD5(String checksum_MD5) {
		this.checksum_MD5 = checksum_MD5;
	}

	public String getChecksum_SHA() {
		return checksum_SHA;
	}

	public void setChecksum_SHA(String checksum_SHA) {
		this.checksum_SHA = checksum_SHA;
	}

	/**
	 * @return the checksum of the local file as SRB computes it, set by the handler after upload
	 */
	public String getChecksum_SRB() {
		return checksum_SRB;
	}

	public void setChecksum_SRB(String checksum_SRB) {
		this.checksum_SRB = checksum_SRB;
	}

	/**
	 * @return size in bytes
	 */
	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public Date getDateModified() {
		return dateModified;
	}

	public void setDateModified(Date dateModified) {
		this.dateModified = dateModified;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	/**
	 * @return the name of the JHOVE module that read the file, e.g. "TIFF-hul" or "BYTESTREAM"
	 */
	public String getReportingModule() {
		return reportingModule;
	}

	public void setReportingModule(String reportingModule) {
		this.reportingModule = reportingModule;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * @return e.g. "Well-Formed and valid", "Well-Formed, but not valid", "Not well-formed"
	 */
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean getValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public String getMIMEtype() {
		return MIMEtype;
	}

	public void setMIMEtype(String MIMEtype) {
		this.MIMEtype = MIMEtype;
	}

	/**
	 * @return the JHOVE messages as strings, or null when none was set
	 */
	public List getMessages() {
		return messages;
	}

	public void setMessages(List messages) {
		this.messages = messages;
	}

	public String getEntityID() {
		return entityID;
	}

	public String getFilePrefix() {
		return filePrefix;
	}

	public String getDuration() {
		return duration;
	}

}
