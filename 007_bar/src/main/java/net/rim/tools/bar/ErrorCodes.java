/*
 * Maps each LocaleResource.ID error to a fixed numeric code, filled once by a static initializer
 * when the class is first used. ManifestException calls getCodeNumber with its message ID to
 * report the code for a single error. The codes rise in steps of 10 but have gaps, for example 70,
 * 110 and 190 are unused.
 */
package net.rim.tools.bar;

import java.util.Hashtable;

/**
 * List of error codes used in ManifestTool.
 */
class ErrorCodes
{
	/**
	 * Hashtable rejects null keys, so getCodeNumber with a null ID throws NullPointerException.
	 */
	private static Hashtable<LocaleResource.ID, Integer> codes;

	static
	{
		codes = new Hashtable<LocaleResource.ID, Integer>();

		codes.put(LocaleResource.ID.INVALID_BAR_EXTENSION, 10);
		codes.put(LocaleResource.ID.INVALID_FILE_NAME, 20);
		codes.put(LocaleResource.ID.INVALID_READ_LINE, 30);
		codes.put(LocaleResource.ID.INVALID_WRITE_LINE, 40);
		codes.put(LocaleResource.ID.MANIFEST_NOT_FOUND, 50);
		codes.put(LocaleResource.ID.MANIFEST_NOT_READABLE, 60);
		codes.put(LocaleResource.ID.EXPECTED_ANOTHER_ATTR, 80);
		codes.put(LocaleResource.ID.INVALID_ATTR_VALUE, 90);
		codes.put(LocaleResource.ID.SECTION_WITHOUT_NAME, 100);
		codes.put(LocaleResource.ID.DUPLICATE_ATTR_VALUE, 120);
		codes.put(LocaleResource.ID.INVALID_MANIFEST_VERSION, 130);
		codes.put(LocaleResource.ID.ILLEGAL_CONTINUATION_LINE, 140);
		codes.put(LocaleResource.ID.IGNORING_INPUT_FILE, 150);
		codes.put(LocaleResource.ID.INVALID_DIRECTORY, 160);
		codes.put(LocaleResource.ID.INVALID_FILE, 170);
		codes.put(LocaleResource.ID.INVALID_PATH_NAME, 180);
		codes.put(LocaleResource.ID.UNABLE_TO_CREATE_BAR, 200);
		codes.put(LocaleResource.ID.INVALID_ENTRY_POINT, 210);
		codes.put(LocaleResource.ID.ILLEGAL_LINE_FOUND, 220);
		codes.put(LocaleResource.ID.ILLEGAL_CONTINUATION, 230);
		codes.put(LocaleResource.ID.SPECIFY_SECTION_NAME, 250);
		codes.put(LocaleResource.ID.VALUE_NAME_REQUIRED, 260);
		codes.put(LocaleResource.ID.DUPLICATE_SECTION_ATTR, 270);
		codes.put(LocaleResource.ID.EMPTY_SECTION_FOUND, 280);
		codes.put(LocaleResource.ID.MISSING_REQUIRED_ATTR, 290);
		codes.put(LocaleResource.ID.EXPECTED_FIRST_ATTR, 300);
		codes.put(LocaleResource.ID.MISSING_MANIFEST_FILE, 310);
		codes.put(LocaleResource.ID.MISSING_BAR_FILE_NAME, 320);
		codes.put(LocaleResource.ID.INVALID_ARGUMENT, 330);
		codes.put(LocaleResource.ID.DUPLICATE_ARGUMENT, 340);
		codes.put(LocaleResource.ID.INVALID_ATTR_NAME, 350);
		codes.put(LocaleResource.ID.INVALID_PACKAGE_TYPE, 360);
        codes.put(LocaleResource.ID.INVALID_FOLDER_ARG_META_INF, 370);
        codes.put(LocaleResource.ID.MISSING_REQUIRED_SECTION, 380);
	}

	ErrorCodes()
	{
	}

	/**
	 * The map lookup yields an Integer that is unboxed on return, so an ID with no entry, such as
	 * COMMAND_LINE_USAGE, makes this throw NullPointerException instead of returning a code.
	 */
	static int getCodeNumber(LocaleResource.ID id)
	{
		return codes.get(id);
	}
}
