/*
 * Decodes one zip directory record kept as raw bytes. It reads the sizes and the local header
 * offset at the standard central directory offsets. When a 32-bit field is all ones, the ZIP64
 * extra record supplies the real value. Decoding runs once in the constructor; the owning reader
 * is attached later through setZipFile and is used by ZipEntryLocation to open streams.
 */
package org.tornenex.sv.util.zip;

public class ZipFileEntry {
  private String
    mName;
  private ZipFileReader
    mZipFile; // reference to owning zip file
  /**
   * The raw record is kept so isFileCompressed can read the method field on demand.
   */
  private byte[]
    mEntryData;
  // entry fields possibly modified by extra info
  private long
    mFileSize,
    mCompressedSize,
    mFileOffset;

  /**
   * getZipFile returns null until setZipFile has been called.
   */
  ZipFileEntry(String name, byte[] data) {
    mName=name;
    mEntryData=data;
    decodeEntry();
  }

  private void decodeEntry() {
    long
      fileSize,
      compressedSize,
      fileOffset;
    int
      dataLength,
      offset,
      tag,
      extEntryLength,
      valueCount,
      extraFieldLength;

    // decodeInt is signed, so all-ones bytes decode as -1. Masking turns that into 4294967295, the
    // marker tested below.
    fileSize=toUnsignedLong(decodeInt(mEntryData, 24));
    compressedSize=toUnsignedLong(decodeInt(mEntryData, 20));
    fileOffset=toUnsignedLong(decodeInt(mEntryData, 42));
    extraFieldLength=decodeShort(mEntryData, 30);
    dataLength=mEntryData.length;
    // decode extra field entries
    offset=dataLength-extraFieldLength;
    while (offset<dataLength-4) { // each extra record must be at least 4 bytes
      tag=decodeShort(mEntryData, offset);
      extEntryLength=decodeShort(mEntryData, offset+2);
      offset+=4;
      if (tag==1) {
        // ZIP64 extended information
        if (extEntryLength%8!=0) throw new RuntimeException("Invalid ZIP64 EXTID length for entry "+mName+": "+extEntryLength);
        // ZIP64 values fill only the marked fields, always in the order file size, compressed
        // size, offset. For example, a length of 16 with file size and offset marked gives value
        // one to the file size and value two to the offset, because compressed size is not marked.
        valueCount=extEntryLength/8;
        if (valueCount>3) throw new RuntimeException("Invalid ZIP64 EXTID length for entry "+mName+": "+extEntryLength);
        // values are supposed to be filled in fixed order
        boolean
          fileSizeUpdated=false,
          compressedSizeUpdated=false,
          fileOffsetUpdated=false;
        for (int i=0; i<valueCount; i++) {
          long value=decodeLong(mEntryData, offset+i*8);
          if (fileSize==0xFFFFFFFFL && !fileSizeUpdated) {
            fileSize=value;
            fileSizeUpdated=true;
          }
          else if (compressedSize==0xFFFFFFFFL && !compressedSizeUpdated) {
            compressedSize=value;
            compressedSizeUpdated=true;
          }
          else if (fileOffset==0xFFFFFFFFL && !fileOffsetUpdated) {
            fileOffset=value;
            fileOffsetUpdated=true;
          }
        }
      }
      // Skips the record body for every tag, so unknown extra records are passed over.
      offset+=extEntryLength;
    }
    mFileSize=fileSize;
    mCompressedSize=compressedSize;
    mFileOffset=fileOffset;
  }

  public String getName() {return mName;}

  public long getFileSize() {return mFileSize;}

  public long getCompressedSize() {return mCompressedSize;}

  public long getFileOffset() {return mFileOffset;}

  /**
   * Method 0 means stored; any other method counts as compressed.
   */
  public boolean isFileCompressed() {
    int
      method;
    
    method=decodeShort(mEntryData, 10);
    return method!=0;
  }

  ZipFileReader getZipFile() {return mZipFile;}

  void setZipFile(ZipFileReader reader) {mZipFile=reader;}

  private long toUnsignedLong(int value) {return value & 0x00000000FFFFFFFFL;}

  private long decodeLong(byte[] buffer, int offset) {
    return ZipUtils.decodeLong(buffer, offset);
  }

  private int decodeInt(byte[] buffer, int offset) {
    return ZipUtils.decodeInt(buffer, offset);
  }

  private int decodeShort(byte[] buffer, int offset) {
    return ZipUtils.decodeShort(buffer, offset);
  }
}
