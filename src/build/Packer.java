// Build tool: packs each folder res/<P>/ into <P>.v in the resource package format that
// ResourceManager reads (int count, int size, count offsets, entries). Entry files are named
// "<index>-<name>.<ext>"; see README for the converters by extension.
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import javax.imageio.ImageIO;

/**
 * Run with args[0], a folder with one subfolder per package, and args[1], the output folder; each
 * subfolder becomes one .v file, and loose files beside the subfolders are ignored.
 */
public class Packer {
    public static void main(String[] args) throws Exception {
        File out = new File(args[1]);
        out.mkdirs();
        for (File dir : new File(args[0]).listFiles()) {
            if (!dir.isDirectory()) continue;
            // Keyed by the number before the dash, so entries come out in index order whatever
            // order listFiles gives; two files with the same number keep the one listed last.
            TreeMap<Integer, byte[]> entries = new TreeMap<>();
            for (File f : dir.listFiles()) {
                String n = f.getName();
                int dash = n.indexOf('-');
                // Files without a dash are skipped; a prefix that is not an integer stops the
                // build with NumberFormatException.
                if (dash < 0) continue;
                entries.put(Integer.parseInt(n.substring(0, dash)), convert(f));
            }
            // The count runs to the highest index, not the number of files: files 0 and 3 give
            // count 4, with entries 1 and 2 empty.
            int count = entries.isEmpty() ? 0 : entries.lastKey() + 1;
            // The header is count and total size (8 bytes) plus one int per entry, so count 4 puts
            // entry 0 at 24.
            int offset = 8 + 4 * count;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            int[] offsets = new int[count];
            for (int i = 0; i < count; i++) {
                // Offsets count from the start of the file; a missing index gets the same offset
                // as the entry after it, so its length is zero.
                offsets[i] = offset + body.size();
                byte[] b = entries.get(i);
                if (b != null) body.write(b);
            }
            DataOutputStream dos = new DataOutputStream(new FileOutputStream(new File(out, dir.getName() + ".v")));
            dos.writeInt(count);
            dos.writeInt(offset + body.size());
            for (int o : offsets) dos.writeInt(o);
            body.writeTo(dos);
            dos.close();
            // Checked once the package is written; going over 60000 bytes stops the build before
            // any later folder.
            if (offset + body.size() > 60000) throw new IOException(dir + ": package over 60000 bytes");
        }
    }

    static String unescape(String s) {
        return s.replace("\\n", "\n").replace("\\\\", "\\");
    }

    static byte[] convert(File f) throws IOException {
        String n = f.getName(), ext = n.substring(n.lastIndexOf('.') + 1);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        // Only the text formats are read as UTF-8 lines; any other extension is copied byte for
        // byte.
        List<String> lines = ext.matches("ints|dat|texts|blank")
            ? Files.readAllLines(f.toPath(), StandardCharsets.UTF_8) : null;
        switch (ext) {
        case "ints":
        case "dat":
            // Ints in .ints and bytes in .dat until a byte, short or int token changes the width
            // for the rest of the file.
            String width = ext.equals("ints") ? "int" : "byte";
            for (String line : lines) {
                // A "utf " line is written with writeUTF, a two-byte length and then the text; #
                // is not stripped here.
                if (ext.equals("dat") && line.startsWith("utf ")) {
                    dos.writeUTF(unescape(line.substring(4)));
                    continue;
                }
                int hash = line.indexOf('#');
                if (hash >= 0) line = line.substring(0, hash);
                for (String t : line.trim().split("\\s+")) {
                    if (t.isEmpty()) continue;
                    if (t.equals("byte") || t.equals("short") || t.equals("int")) { width = t; continue; }
                    // Hex goes through long, so 0xffffffff wraps to -1; "-0x10" becomes "-10" read
                    // as hex, -16. writeByte and writeShort keep only the low 8 or 16 bits.
                    int v = t.startsWith("0x") || t.startsWith("-0x")
                        ? (int) Long.parseLong(t.replace("0x", ""), 16) : Integer.parseInt(t);
                    if (width.equals("byte")) dos.writeByte(v);
                    else if (width.equals("short")) dos.writeShort(v);
                    else dos.writeInt(v);
                }
            }
            break;
        case "texts":
            // Lines are "index<tab>text"; # lines and lines without a tab are skipped, and a
            // repeated index keeps the later text.
            TreeMap<Integer, String> texts = new TreeMap<>();
            for (String line : lines) {
                int tab = line.indexOf('\t');
                if (line.startsWith("#") || tab < 0) continue;
                texts.put(Integer.parseInt(line.substring(0, tab).trim()), unescape(line.substring(tab + 1)));
            }
            // Gaps become empty strings: indices 0 and 2 give count 3 with an empty entry 1.
            int count = texts.isEmpty() ? 0 : texts.lastKey() + 1;
            dos.writeInt(count);
            for (int i = 0; i < count; i++) dos.writeUTF(texts.getOrDefault(i, ""));
            break;
        case "blank":
            // The first line gives width, height and a hex RGB colour; the entry is a PNG of that
            // size filled with it.
            String[] p = lines.get(0).trim().split("\\s+");
            BufferedImage img = new BufferedImage(Integer.parseInt(p[0]), Integer.parseInt(p[1]), BufferedImage.TYPE_INT_RGB);
            int rgb = Integer.parseInt(p[2], 16);
            for (int y = 0; y < img.getHeight(); y++)
                for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, rgb);
            ImageIO.write(img, "png", dos);
            break;
        default:
            dos.write(Files.readAllBytes(f.toPath()));
        }
        dos.flush();
        return bos.toByteArray();
    }
}
