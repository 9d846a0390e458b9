/*
 * Holds one Miura terminal configuration file as a name, a byte payload and a revision string, and
 * gives subclasses the steps to build it. Callers use the public read, which stores the TMS
 * properties and then runs the subclass read. That subclass builds text with addTag, copies stored
 * data and revision through loadFromProperties, or falls back to emptyFile. All three write the
 * shared fileData and revision fields that the getters and toString report.
 */
package com.tellalix.chipdnamobile;

import java.util.HashMap;
import java.util.Locale;

import timber.log.Timber;

/**
 * Base class for Miura Terminal Config files
 */
abstract class MiuraConfigurationFile
implements IMiuraFile {

	protected String fileName;
	protected byte[] fileData;
	protected String revision;
	/**
	 * Line terminator appended after every key=value entry that addTag writes.
	 */
	protected static String newLine = "\n";
	/**
	 * Changed only through setEmpty; emptyFile leaves it untouched.
	 */
	protected boolean empty;
	protected ChipDnaMobileProperties tmsProperties;

	/**
	 * The filename of the file to be uploaded - this should be exactly as the file appears on the terminal (e.g. BINTABLE01.TXT)
	 * @return The file name of the file to be uploaded
	 */
	@Override
	public String getFileName() {
		return this.fileName;
	}

	/**
	 * The data of the file to be uploaded
	 * @return The byte data
	 */
	@Override
	public byte[] getFileData() {
		return this.fileData;
	}

	/**
	 * The revision of the file
	 * @return The file revision
	 */
	@Override
	public String getRevision() {
		return this.revision;
	}

	/**
	 * @param fileName The file name of the file to be uploaded
	 */
	@Override
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * @param fileData The byte data
	 */
	@Override
	public void setFileData(byte[] fileData) {
		this.fileData = fileData;
	}

	/**
	 * @param revision The file revision
	 */
	@Override
	public void setRevision(String revision) {
		this.revision = revision;
	}

	/**
	 * @param terminalConfig 		The values to generate the file from
	 * @param chipDnaMobileProperties		The TMS properties
	 * @return Whether the generation was successful
	 */
	public boolean read(TerminalConfiguration terminalConfig, ChipDnaMobileProperties chipDnaMobileProperties) {

		Timber.i("Starting config generation [file=%s]", fileName);
		// Stored before the subclass read runs, because loadFromProperties called inside it
		// returns false while this is null.
		this.tmsProperties = chipDnaMobileProperties;

		boolean result = read(terminalConfig);

		if(result)
			Timber.i("Config generation complete [file=%s]", fileName);
		else
			Timber.w("Config generation failed [file=%s]", fileName);

		return result;
	}

	/**
	 * @param terminalConfig	The values to generate the file from
	 * @return Whether the generation was successful
	 */
	protected abstract boolean read(TerminalConfiguration terminalConfig);

	protected void emptyFile() {

		Timber.i("Creating empty file [file=%s]", fileName);
		// The payload becomes a single revision header line carrying the literal revision "empty".
		this.revision = "empty";
		String empty = String.format("#$Revision: %s $", this.revision);
		this.fileData = empty.getBytes();
	}

	protected void addTag(String id, String value, final StringBuilder sb) {
		// A null id or value skips the entry; an empty id is only logged, and the entry is still
		// written with nothing before "=".
		if (id == null || value == null)
			return;
		else if (id.isEmpty()) {
			String error = String.format("No ID set for Tag %s %s in terminalconfig", id, value);
			Timber.w("error: %s", error);
		}
		// For example, id "0x9F33" with value "e0f8c8" appends "9F33=E0F8C8" followed by newLine.
		if (id.startsWith("0x"))
			id = id.replace("0x", "");
		String toFormat = String.format("%s=%s%s", id, value.toUpperCase(Locale.US), newLine);
		sb.append(toFormat);
	}

	/**
	 * If there is no specific value in the TerminalConfiguration object then the default values defined in the TMS properties should be used.
	 * @param fileCategory The category that this file is within
	 * @return Whether the file is bulit successfully
	 */
	protected boolean loadFromProperties(ChipDnaMobileProperties.FileCategory fileCategory) {

		Timber.i("Loading %s from tms properties", fileName);

		if(tmsProperties == null) {
			Timber.w("Tried to load from properties when properties was null during generation of %s", fileName);
			return false;
		}

		this.fileData = tmsProperties.getFileData(fileName, fileCategory, null);

		// On failure fileData keeps whatever the properties returned.
		if(this.fileData == null || this.fileData.length == 0) {
			Timber.w("No file data for file: %s", fileName);
			return false;
		}

		HashMap<String, String> versions = tmsProperties.getFileVersions(fileCategory);
		String version = versions.get(fileName);

		// A file name missing from the version map fails even though fileData is already loaded.
		if(version == null) {
			return false;
		}

		// The revision is the text before the first comma, so "12,abc" gives "12"; an empty
		// version string gives an empty revision and a false result.
		String[] versionData = version.split(",");
		this.revision = versionData.length >= 1 ? versionData[0] : null;


		if(this.revision == null || this.revision.length() == 0) {
			Timber.w("No file version for file: %s", fileName);
			return false;
		}

		return true;
	}

	public void setEmpty(boolean empty) {
		this.empty = empty;
	}

	public boolean isEmpty() {
		return this.empty;
	}

	@Override
	public String toString() {
		// Gives name=revision, for example "BINTABLE01.TXT=empty" after emptyFile.
		return String.format("%s=%s", fileName, revision);
	}
}
