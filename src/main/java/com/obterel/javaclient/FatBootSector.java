/*
 * Holds the fields of a FAT12/16/32 boot sector and writes them to, or reads them from, a 512-byte
 * sector in the on-disk field order, using Dialogs helpers for multi-byte values. To build a
 * sector a caller sets fatType, calls setDefaults, sets sectorsPerCluster (sectorsPerClusterFor
 * suggests a value), then calls computeLayout with the partition size, and finally
 * writeBootSector. readBootSector runs the other way: it reads the common fields, lets
 * detectFatType pick the type from the cluster count, and only then knows whether the 28-byte
 * FAT32 block comes before the extended fields. fatType, the sector counts and sectorsPerFat are
 * shared state, and each step relies on the earlier ones to have set them.
 */
package com.obterel.javaclient;

public class FatBootSector {
	int fatType;    // 1 = FAT12, 2 = FAT16, 3 = FAT32
	byte numberOfFats;
	byte sectorsPerCluster;
	public int bytesPerSector;
	int reservedSectors;
	int rootEntryCount;
	int totalSectors16;
	int totalSectors32;
	/**
	 * Whichever of totalSectors16 and totalSectors32 is in use; computeLayout sets it from the
	 * partition size, and detectFatType sets it from the larger of the two fields.
	 */
	int totalSectors;
	int sectorsPerFat16;
	int sectorsPerFat32;
	/**
	 * Working FAT size in sectors: computeLayout copies it into sectorsPerFat16 or sectorsPerFat32
	 * for writing, and readBootSector sets it before detectFatType needs it.
	 */
	int sectorsPerFat;
	byte[] volumeLabel = new byte[11];
	byte[] fsType = new byte[8];

	byte[] oemName = new byte[8];

	/**
	 * Each label is padded to 8 characters, the width of fsType.
	 */
	String fat12Label = "FAT12   ";
	String fat16Label = "FAT16   ";
	String fat32Label = "FAT32   ";

	byte mediaDescriptor;
	int sectorsPerTrack;
	int numberOfHeads;
	int hiddenSectors;
	byte driveNumber;
	byte reserved1;
	byte bootSignature;
	int volumeSerial;

	byte[] jumpBoot = new byte[3];
	int fsVersion;  // FAT32-specific
	int extFlags;   // FAT32-specific
	int rootCluster;    // FAT32-specific
	int fsInfoSector;   // FAT32-specific
	int backupBootSector;   // FAT32-specific
	byte[] reserved32 = new byte[12];   // FAT32-specific
	/**
	 * Upper bounds in sectors, paired by index with sectorsPerClusterTable; -1 ends the search, so
	 * anything above 4194304 sectors maps to the last entry, 0.
	 */
	private int[] diskSizeLimits = {8400, 32680, 262144, 524288, 1048576, 2097152,
	                               4194304, -1};
	private byte[] sectorsPerClusterTable = {0, 2, 4, 8, 16, 32, 64, 0};

	FatBootSector() {
		// 4 matches none of the types 1 to 3, so until setFatType or readBootSector runs,
		// writeBootSector writes no extended fields and getFatEntrySize returns 0.
		fatType = 4;
	}

	public void setFatType(int fatType) {
		this.fatType = fatType;
	}

	public int getFatType() {
		return fatType;
	}

	/**
	 * Branches on fatType, so setFatType must come first. FAT32 gets 32 reserved sectors and no
	 * fixed root directory, and the other types get 1 reserved sector and 512 root entries.
	 * sectorsPerCluster stays 0, and the sector counts and FAT size are left for computeLayout.
	 */
	public void setDefaults() {
		jumpBoot[0] = (byte) 0xEB;
		jumpBoot[1] = 0x3E;
		jumpBoot[2] = (byte) 0x90;
		Dialogs.copyString( "MSWIN4.1", oemName, oemName.length );
		bytesPerSector = 512;
		sectorsPerCluster = 0;

		// Reserve 32 sectors to hold FAT32-related data
		if (fatType == 3)
			reservedSectors = 32;
		else    // Not FAT32
			reservedSectors = 1;

		numberOfFats = 1;

		if (fatType == 3)
			rootEntryCount = 0;
		else
			rootEntryCount = 512;

		// Only FAT32 clears these here; for other types computeLayout fills them.
		if (fatType == 3) {
			sectorsPerFat16 = 0;
			totalSectors16 = 0;
		}
		mediaDescriptor = (byte) 0xF8;
		sectorsPerTrack = 63;
		numberOfHeads = 255;

		hiddenSectors = 63;
		totalSectors32 = 0;

		if (fatType == 3) {
			fsVersion = 0;
			extFlags = 0;
			rootCluster = 2;
			fsInfoSector = 1;
			backupBootSector = 6;
			Dialogs.copyString( fat32Label, fsType, fsType.length );
		}
		else {
			// Every type but FAT32, FAT12 included, gets the FAT16 label.
			Dialogs.copyString( fat16Label, fsType, fsType.length );
		}
		driveNumber = -128;
		reserved1 = 0;
		bootSignature = 0x29;
		volumeSerial = 0;
		for (int i = 0; i < volumeLabel.length; i++) // No label
		{
			volumeLabel[i] = ' ';
		}
		numberOfFats = 1;
	}

	/**
	 * FAT12 returns 0 like the unset type 4, since its 12-bit entries are not a whole number of
	 * bytes.
	 */
	public int getFatEntrySize() {
		if (fatType == 2) {
			return 2;
		}
		else if (fatType == 3) {
			return 4;
		}
		return 0;   // Not allowed
	}

	/**
	 * Shorter labels are padded with spaces to 11 characters before the copy, so "DATA" gains 7
	 * spaces; a null label throws NullPointerException at label.length().
	 */
	public void setVolumeLabel(String label) {
		for (int i = label.length(); i < volumeLabel.length; i++)
			label = label + " ";
		Dialogs.copyString( label, volumeLabel, volumeLabel.length );
	}

	/**
	 * Returns -1 and writes nothing when fewer than 512 bytes remain after offset; otherwise it
	 * fills exactly buffer[offset] to buffer[offset + 511] and returns 512.
	 */
	public int writeBootSector(byte[] buffer, int offset) {
		if (buffer.length - offset < 512) return -1;

		int cursor = offset;

		System.arraycopy(jumpBoot, 0, buffer, cursor, jumpBoot.length);
		cursor += jumpBoot.length;
		System.arraycopy(oemName, 0, buffer, cursor, oemName.length);
		cursor += oemName.length;
		Dialogs.putShort(buffer, cursor, bytesPerSector);
		cursor += 2;
		buffer[cursor] = sectorsPerCluster;
		cursor++;
		Dialogs.putShort(buffer, cursor, reservedSectors);
		cursor += 2;
		buffer[cursor] = numberOfFats;
		cursor++;
		Dialogs.putShort(buffer, cursor, rootEntryCount);
		cursor += 2;
		Dialogs.putShort(buffer, cursor, totalSectors16);
		cursor += 2;
		buffer[cursor] = mediaDescriptor;
		cursor++;
		Dialogs.putShort(buffer, cursor, sectorsPerFat16);
		cursor += 2;
		Dialogs.putShort(buffer, cursor, sectorsPerTrack);
		cursor += 2;
		Dialogs.putShort(buffer, cursor, numberOfHeads);
		cursor += 2;
		Dialogs.putInt(buffer, cursor, hiddenSectors);
		cursor += 4;
		Dialogs.putInt(buffer, cursor, totalSectors32);
		// The common fields end 36 bytes past offset: 3+8+2+1+2+1+2+2+1+2+2+2+4+4.
		cursor += 4;

		// FAT32 writes its own fields first, then the extended fields as FAT12/16 do.
		if (fatType == 3) {
			Dialogs.putInt(buffer, cursor, sectorsPerFat32);
			cursor += 4;
			Dialogs.putShort(buffer, cursor, extFlags);
			cursor += 2;
			Dialogs.putShort(buffer, cursor, fsVersion);
			cursor += 2;
			Dialogs.putInt(buffer, cursor, rootCluster);
			cursor += 4;
			Dialogs.putShort(buffer, cursor, fsInfoSector);
			cursor += 2;
			Dialogs.putShort(buffer, cursor, backupBootSector);
			cursor += 2;
			System.arraycopy(reserved32, 0, buffer, cursor, reserved32.length);
			// The FAT32 block adds 4+2+2+4+2+2+12 = 28 bytes, so the extended fields start at 64
			// for FAT32 and at 36 otherwise.
			cursor += reserved32.length;
		}
		if (fatType == 1 ||
		    fatType == 2 || fatType == 3) {
			// The extended fields take 26 bytes, ending at 62 for FAT12/16 and at 90 for FAT32;
			// with type 4 they are skipped and the zero fill starts at 36.
			buffer[cursor] = driveNumber;
			cursor++;
			buffer[cursor] = reserved1;
			cursor++;
			buffer[cursor] = bootSignature;
			cursor++;
			Dialogs.putInt(buffer, cursor, volumeSerial);
			cursor += 4;
			System.arraycopy(volumeLabel, 0, buffer, cursor, volumeLabel.length);
			cursor += volumeLabel.length;
			System.arraycopy(fsType, 0, buffer, cursor, fsType.length);
			cursor += fsType.length;
		}

		// Zero fill, then the 0x55 0xAA signature at the end of the sector.
		for (int i = cursor; i < offset + 512; i++) {
			buffer[i] = 0;
		}

		buffer[offset + 510] = 0x55;
		buffer[offset + 511] = (byte) 0xAA;
		return 512;
	}

	/**
	 * Counts clusters as data sectors divided by sectorsPerCluster. Example: 2097152 sectors, 32
	 * reserved, 2 FATs of 2048 and no root entries give (2097152 - 4128) / 8 = 261628 clusters at
	 * 8 sectors per cluster, which is at least 65525, so the result is 3.
	 */
	public int detectFatType() {
		// Rounds up: 512 entries of 32 bytes at 512 bytes per sector give (16384 + 511) / 512 = 32
		// sectors.
		int rootDirSectors = ((rootEntryCount * 32) + (bytesPerSector - 1)) / bytesPerSector;
		totalSectors = Math.max( totalSectors16, totalSectors32 );
		// The mask reads the byte as unsigned, so a stored -128 counts as 128; a value of 0 makes
		// this division throw ArithmeticException.
		int countClusters = (totalSectors - (reservedSectors + (numberOfFats * sectorsPerFat) + rootDirSectors)) / (sectorsPerCluster & 0xff);
		if (countClusters< 4085) {
			return 1;
		}
		else if (countClusters< 65525) {
			return 2;
		}
		else {
			return 3;
		}
	}

	/**
	 * Reads 512 bytes from offset with no length check and always returns 512; fatType is replaced
	 * by the type detectFatType derives, not taken from the fsType label.
	 */
	public int readBootSector(byte[] buffer, int offset) {
		int cursor = offset;

		System.arraycopy(buffer, cursor, jumpBoot, 0, jumpBoot.length);
		cursor += jumpBoot.length;
		System.arraycopy(buffer, cursor, oemName, 0, oemName.length);
		cursor += oemName.length;
		bytesPerSector = Dialogs.getShort(buffer, cursor);
		cursor += 2;
		sectorsPerCluster = buffer[cursor];
		cursor++;
		reservedSectors = Dialogs.getShort(buffer, cursor);
		cursor += 2;
		numberOfFats = buffer[cursor];
		cursor++;
		rootEntryCount = Dialogs.getShort(buffer, cursor);
		cursor += 2;
		totalSectors16 = Dialogs.getShort(buffer, cursor);
		cursor += 2;
		mediaDescriptor = buffer[cursor];
		cursor++;
		sectorsPerFat16 = Dialogs.getShort(buffer, cursor);
		cursor += 2;
		sectorsPerTrack = Dialogs.getShort(buffer, cursor);
		cursor += 2;
		numberOfHeads = Dialogs.getShort(buffer, cursor);
		cursor += 2;
		hiddenSectors = Dialogs.getInt(buffer, cursor);
		cursor += 4;
		totalSectors32 = Dialogs.getInt(buffer, cursor);
		cursor += 4;
		// Detection needs the FAT size: FATSz16, or FATSz32 (offset 36) when that is 0.
		sectorsPerFat = sectorsPerFat16 != 0 ? sectorsPerFat16 : Dialogs.getInt(buffer, cursor);
		// Must follow the assignment above, because detectFatType subtracts the FAT sectors using
		// sectorsPerFat.
		fatType = detectFatType();

		if (fatType == 3) {
			sectorsPerFat32 = sectorsPerFat;
			cursor += 4;
			extFlags = Dialogs.getShort(buffer, cursor);
			cursor += 2;
			fsVersion = Dialogs.getShort(buffer, cursor);
			cursor += 2;
			rootCluster = Dialogs.getInt(buffer, cursor);
			cursor += 4;
			fsInfoSector = Dialogs.getShort(buffer, cursor);
			cursor += 2;
			backupBootSector = Dialogs.getShort(buffer, cursor);
			cursor += 2;
			System.arraycopy(buffer, cursor, reserved32, 0, reserved32.length);
			cursor += reserved32.length;
		}
		if (fatType == 1 ||
		    fatType == 2 || fatType == 3) {
			// For FAT12/16 the working FAT size is set back to the 16-bit field.
			if (fatType != 3) sectorsPerFat = sectorsPerFat16;
			driveNumber = buffer[cursor];
			cursor++;
			reserved1 = buffer[cursor];
			cursor++;
			bootSignature = buffer[cursor];
			cursor++;
			volumeSerial = Dialogs.getInt(buffer, cursor);
			cursor += 4;
			System.arraycopy(buffer, cursor, volumeLabel, 0,
			                 volumeLabel.length);
			cursor += volumeLabel.length;
			System.arraycopy(buffer, cursor, fsType, 0,
			                 fsType.length);
			cursor += fsType.length;
		}

		return 512;
	}

	/**
	 * Returns a value without setting sectorsPerCluster. Example: 1 GiB at 512 bytes per sector is
	 * 2097152 sectors; the loop stops at index 5 (limit 2097152) and gives 32. Sizes of 8400
	 * sectors or fewer give 0.
	 */
	public byte sectorsPerClusterFor(long partitionLength, int bytesPerSector) {
		int size = (int) (partitionLength / bytesPerSector);
		int i;

		// Stops at the first limit that is not below size, or at the -1 entry.
		for (i = 0; ((diskSizeLimits[i] < size) &&
		             (diskSizeLimits[i] != -1)); i++);
		return sectorsPerClusterTable[i];
	}

	/**
	 * Needs bytesPerSector, reservedSectors, rootEntryCount and numberOfFats set, and
	 * sectorsPerCluster set by the caller, since setDefaults leaves it 0.
	 */
	public void computeLayout(long partitionSize) {
		int ts = (int) (partitionSize / bytesPerSector);
		// Counts below 65536 fit the 16-bit field and leave the 32-bit one 0; larger counts go the
		// other way.
		if (ts < 65536) {
			totalSectors16 = ts;
			totalSectors32 = 0;
			totalSectors = totalSectors16;
		} else {
			totalSectors16 = 0;
			totalSectors32 = ts;
			totalSectors = totalSectors32;
		}

		int rootDirSectors = (rootEntryCount * 32 +
		             (bytesPerSector - 1)) / bytesPerSector;
		int dsize = ts - (reservedSectors + rootDirSectors);
		// The FAT size estimate rounds up: dsize / (256 * spc + nFats), halved for FAT32's
		// 4-byte entries.
		int tmp1 = 256 * (sectorsPerCluster & 0xff) + numberOfFats;
		if (fatType == 3)
			tmp1 = tmp1 / 2;
		sectorsPerFat = (dsize + (tmp1 - 1)) / tmp1;

		if (fatType == 3) {
			sectorsPerFat32 = sectorsPerFat;
		} else {
			// Keeps the low 16 bits, cast through short.
			sectorsPerFat16 = (short) (sectorsPerFat & 0xffff);
		}
	}
}
