/*
 * Walks a font file's table directory to find the name table, then scans its name records for
 * family-name entries. A Windows-platform (3) record is returned at once; otherwise the first
 * family name from any platform is used. A font with no name table or no family name raises
 * IOException. The file is closed on every path.
 */
package com.dordenor.xiaodaomuyu.utils;

import java.io.IOException;
import java.io.RandomAccessFile;

/** Reads the font family name (name table, name id 1) from a TrueType/OpenType file. */
public class TTFParser {
	private static final int FAMILY_NAME = 1;

	public String parse(String path) throws IOException {
		RandomAccessFile f = new RandomAccessFile(path, "r");
		try {
			// numTables sits at offset 4 of the offset table, and the 16-byte table records start
			// at offset 12.
			f.seek(4);
			int numTables = f.readUnsignedShort();
			long nameOffset = -1;
			for (int i = 0; i < numTables; i++) {
				f.seek(12 + i * 16);
				byte[] tag = new byte[4];
				f.readFully(tag);
				f.readInt(); // checksum
				// Table offsets are unsigned 32-bit values, so masking into a long keeps large
				// offsets positive.
				long offset = f.readInt() & 0xffffffffL;
				if ("name".equals(new String(tag, "ISO-8859-1"))) {
					nameOffset = offset;
					break;
				}
			}
			if (nameOffset < 0) {
				throw new IOException("no name table in " + path);
			}
			// Skips the format field. The header is format, count and stringOffset, and the
			// 12-byte records follow from offset 6.
			f.seek(nameOffset + 2);
			int count = f.readUnsignedShort();
			int stringOffset = f.readUnsignedShort();
			String found = null;
			for (int i = 0; i < count; i++) {
				f.seek(nameOffset + 6 + i * 12);
				int platformId = f.readUnsignedShort();
				f.readUnsignedShort(); // encoding id
				f.readUnsignedShort(); // language id
				int nameId = f.readUnsignedShort();
				int length = f.readUnsignedShort();
				int offset = f.readUnsignedShort();
				if (nameId != FAMILY_NAME || length == 0) {
					continue;
				}
				byte[] bytes = new byte[length];
				// String data sits at the table start plus stringOffset plus the record's own
				// offset. A table at 1000 with stringOffset 200 and offset 30 is read from 1230.
				f.seek(nameOffset + stringOffset + offset);
				f.readFully(bytes);
				// Windows and Unicode platforms store UTF-16BE, Macintosh a single-byte encoding.
				String name = platformId == 1 ? new String(bytes, "ISO-8859-1") : new String(bytes, "UTF-16BE");
				// A Windows entry wins over any earlier one from another platform.
				if (platformId == 3) {
					return name;
				}
				if (found == null) {
					found = name;
				}
			}
			if (found == null) {
				throw new IOException("no family name in " + path);
			}
			return found;
		} finally {
			f.close();
		}
	}
}
