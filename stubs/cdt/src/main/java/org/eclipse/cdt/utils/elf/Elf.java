/* Stand-in for CDT's Elf (CDT is not served by any registry): only what the plug-in calls. */
package org.eclipse.cdt.utils.elf;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Reads the program headers of an ELF32 or ELF64 file, little or big endian. */
public class Elf {

	private final String file;

	public Elf(String file) throws IOException {
		this.file = file;
		read(0, 16);
	}

	public class PHdr {
		public long p_type;
		public long p_offset;
		public long p_filesz;

		public byte[] loadData() throws IOException {
			return read(p_offset, (int) p_filesz).array();
		}
	}

	public PHdr[] getPHdrs() throws IOException {
		ByteBuffer h = read(0, 64);
		boolean elf64 = h.get(4) == 2;
		long phoff = elf64 ? h.getLong(32) : h.getInt(28) & 0xffffffffL;
		int phentsize = h.getShort(elf64 ? 54 : 42) & 0xffff;
		int phnum = h.getShort(elf64 ? 56 : 44) & 0xffff;
		PHdr[] hdrs = new PHdr[phnum];
		for (int i = 0; i < phnum; i++) {
			ByteBuffer b = read(phoff + (long) i * phentsize, elf64 ? 56 : 32);
			PHdr p = new PHdr();
			p.p_type = b.getInt(0) & 0xffffffffL;
			p.p_offset = elf64 ? b.getLong(8) : b.getInt(4) & 0xffffffffL;
			p.p_filesz = elf64 ? b.getLong(32) : b.getInt(16) & 0xffffffffL;
			hdrs[i] = p;
		}
		return hdrs;
	}

	/** Nothing stays open between reads, so there is nothing to release. */
	public void dispose() {
	}

	/** Reads len bytes at pos, in the file's byte order (checks the ELF magic on the way). */
	private ByteBuffer read(long pos, int len) throws IOException {
		// The file is opened anew for each read, unlike CDT's Elf, which keeps it open until
		// dispose.
		try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
			byte[] ident = new byte[16];
			f.readFully(ident);
			if (ident[0] != 0x7f || ident[1] != 'E' || ident[2] != 'L' || ident[3] != 'F')
				throw new IOException("Not an ELF file: " + file);
			byte[] data = new byte[len];
			f.seek(pos);
			f.readFully(data);
			return ByteBuffer.wrap(data).order(ident[5] == 2 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
		}
	}
}
