/*
 * Rewrites resources.arsc in place inside the APK named by the first argument. In every package it
 * exchanges the names and the chunk ids of the first two resource types, so both stay consistent.
 */
import java.nio.*;
import java.nio.file.*;
import java.util.Map;

// Debian's aapt gives attr type 1; this swaps types 1 and 2 in resources.arsc so anim gets 0x7f01.
class SwapTypes {
  public static void main(String[] args) throws Exception {
    // noCompression stores the rewritten entry uncompressed when the zip file system writes it
    // back.
    try (FileSystem apk = FileSystems.newFileSystem(Path.of(args[0]), Map.of("noCompression", true))) {
      Path arsc = apk.getPath("resources.arsc");
      ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(arsc)).order(ByteOrder.LITTLE_ENDIAN);
      // Starts past the table header, whose size sits at offset 2, and steps through top-level
      // chunks by each chunk's size at offset 4.
      for (int p = b.getShort(2); p < b.limit(); p += b.getInt(p + 4)) {
        if (b.getShort(p) != 0x200) continue;
        // Offset 268 of a package header holds the type-strings pool offset; adding that pool's
        // header size reaches its string offset array.
        int offsets = p + b.getInt(p + 268);
        offsets += b.getShort(offsets + 2);
        int first = b.getInt(offsets);
        b.putInt(offsets, b.getInt(offsets + 4)).putInt(offsets + 4, first);
        for (int c = p + b.getShort(p + 2); c < p + b.getInt(p + 4); c += b.getInt(c + 4)) {
          int id = b.get(c + 8);
          // Type (0x201) and type-spec (0x202) chunks keep their type id in byte 8; 3 - id maps 1
          // to 2 and 2 to 1.
          if ((b.getShort(c) == 0x201 || b.getShort(c) == 0x202) && id < 3) b.put(c + 8, (byte) (3 - id));
        }
      }
      Files.write(arsc, b.array());
    }
  }
}
