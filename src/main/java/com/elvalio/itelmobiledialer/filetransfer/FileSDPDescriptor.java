/*
 * Describes a file for transfer over SDP, built either from a local path or by parsing an incoming
 * SDP body. From a path it records the name, a MIME type from the extension, the size, the
 * modification date and an MD5 hex checksum. From SDP it reads the file-selector,
 * file-disposition, chunk-size and zipped attributes. Values are kept as strings except the chunk
 * size and zipped flag, and toString prints all of them.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import android.webkit.MimeTypeMap;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

/**
 * This class is maintaining the description of a file, prepared for sending in
 * the SDP message and read back from an incoming SDP message, to retrieve the
 * described file metadata.
 * 
 */

public class FileSDPDescriptor {
	private String filePath;
	private String fileName, fileType, fileSize, fileDisPosition, hashKey;
	private int chunkSize;
	private boolean isZipped;
	private FileDates fileDates;

	/**
	 * A null path or a missing file returns early, leaving every field unset, so getFilePath
	 * returns null for such a descriptor.
	 */
	public FileSDPDescriptor(String filePath) {
		super();
		if (filePath == null) {
			return;
		}
		File file = new File(filePath);
		if (!file.exists()) {
			return;
		}

		this.filePath = filePath;
		this.fileName = file.getName();
		this.fileType = determineFileType(file);
		this.fileSize = String.valueOf(file.length());
		this.fileDates = getInitialFileDates(file);
		this.hashKey = getFileCheckSum(filePath);
	}

	public String getFilePath() {
		return filePath;
	}

	/**
	 * Feeds the file to MD5 in 1024-byte blocks and returns 32 lowercase hex characters; on any
	 * caught exception nothing has been appended yet, so the result is an empty string.
	 */
	private String getFileCheckSum(String filePath) {
		StringBuffer hexString = new StringBuffer();
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");

			FileInputStream fis;
			fis = new FileInputStream(filePath);
			try {
				byte[] dataBytes = new byte[1024];

				int nread = 0;
				while ((nread = fis.read(dataBytes)) != -1) {
					md.update(dataBytes, 0, nread);
				}
			} finally {
				fis.close();
			}

			byte[] mdbytes = md.digest();

			// convert the byte to hex format

			for (int i = 0; i < mdbytes.length; i++) {
				// Adding 0x100 forces three hex digits and substring(1) keeps the last two, giving
				// each byte a leading zero: 0x0a becomes 0x10a, "10a", then "0a"; byte -1 masks to
				// 255, becomes 511, "1ff", then "ff".
				hexString.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return hexString.toString();
	}

	/**
	 * Built this way, filePath and fileDates stay null; toString substitutes empty dates.
	 */
	public FileSDPDescriptor(ByteArray incomingSDP) {
		processIncomingSDP(incomingSDP);
	}

	/**
	 * This method gonna break the sdp portion into meaningful string and set
	 * all of the sdp file descriptors into the corresponding variables.
	 * 
	 * @param sdp
	 */
	private void processIncomingSDP(ByteArray sdp) {
		ByteArray tempES = new ByteArray();
		ByteArray tempMD5 = new ByteArray();

		String ES = "a=file-selector:";
		sdp.getStrValueUptoSlashR(ES, tempES, 150);
		String strES = tempES.toString();
		// the name value is enclosed in quotes
		this.fileName = new File(strES.substring(strES.indexOf("name:") + "name:".length() + 1,
				strES.indexOf("type:") - 2)).getName();
		this.fileType = strES.substring(strES.indexOf("type:") + "type:".length(), strES.indexOf("size:") - 1);
		this.fileSize = strES.substring(strES.indexOf("size:") + "size:".length(), strES.indexOf("hash:") - 1);
		ES = "hash:md5:";
		// The hash is looked up inside the file-selector value just read, not the whole SDP.
		tempES.getStrValueUptoSlashR(ES, tempMD5, 150);
		this.hashKey = tempMD5.toString();

		String FD = "a=file-disposition:";
		tempES.reset();
		sdp.getStrValueUptoSlashR(FD, tempES, 150);
		this.fileDisPosition = tempES.toString();

		String CS = "a=chunk-size:";
		tempES.reset();
		sdp.getStrValueUptoSlashR(CS, tempES, 150);
		// Non-digits are stripped first, so "4096\r" parses as 4096; if no digits remain, parseInt
		// throws NumberFormatException out of the constructor.
		String strCS = tempES.toString().replaceAll("\\D", "");
		this.chunkSize = Integer.parseInt(strCS);

		String Z = "a=zipped:";
		tempES.reset();
		sdp.getStrValueUptoSlashR(Z, tempES, 150);
		String strZ = tempES.toString();
		// Only the exact value "true" sets the flag; any other text, including different case,
		// leaves it false.
		this.isZipped = (strZ.equals("true")) ? true : false;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public String getFileSize() {
		return fileSize;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}

	public String getHashKey() {
		return hashKey;
	}

	public void setHashKey(String hashKey) {
		this.hashKey = hashKey;
	}

	public String getFileDisPosition() {
		return fileDisPosition;
	}

	public void setFileDisPosition(String fileDisPosition) {
		this.fileDisPosition = fileDisPosition;
	}

	public FileDates getFileDates() {
		return fileDates;
	}

	public void setFileDates(FileDates fileDates) {
		this.fileDates = fileDates;
	}

	public int getChunkSize() {
		return chunkSize;
	}

	public void setChunkSize(int chunkSize) {
		this.chunkSize = chunkSize;
	}

	public boolean isZipped() {
		return isZipped;
	}

	public void setZipped(boolean isZipped) {
		this.isZipped = isZipped;
	}

	@Override
	public String toString() {
		// SDP-built descriptors have no dates, so an empty FileDates is used and every date prints
		// as null.
		FileDates dates = getFileDates() != null ? getFileDates() : new FileDates();
		String result = "File Name : " + getFileName() + "\n" + "File Type : " + getFileType() + "\n" + "File Size : "
				+ getFileSize() + "\n" + "File hashKey : " + getHashKey() + "\n" + "File Disposition : "
				+ getFileDisPosition() + "\n" + "File Chunk Size : " + getChunkSize() + "\n" + "File is zipped : "
				+ isZipped() + "\n" + "File date Creation : " + dates.dateCreation + "\n"
				+ "File date Modified : " + dates.dateModified + "\n" + "File date last Read : "
				+ dates.dateLastRead + "\n";

		return result;
	}

	public class FileDates {
		public Date dateCreation;
		public Date dateModified;
		public Date dateLastRead;
	}

	/**
	 * This method gonna determine the file type of the file from the extension,
	 * using the in-built android MimeTypeMap.
	 * 
	 * @param file
	 * @return the MIME type, or null if it cannot be determined
	 */
	private String determineFileType(File file) {
		String mimeType = null;
	    try {
	            // The extension comes from the file's URI string; when it maps to no known type
	            // the result is null.
	            String extention = MimeTypeMap.getFileExtensionFromUrl(file.toURI().toURL().toString());
	            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extention);
	    } catch (MalformedURLException e) {
	            e.printStackTrace();
	    }

		return mimeType;
	}

	/**
	 * File exposes only the modification time, so creation and last-read dates stay null.
	 */
	private FileDates getInitialFileDates(File file) {
		FileDates fDates = new FileDates();
		fDates.dateCreation = null;
		fDates.dateLastRead = null;
		fDates.dateModified = new Date(file.lastModified());
		return fDates;
	}
}
