/*
 * Keeps the program's shared static services: a frame timer, a random source, record-store access,
 * key translation, sound playback through a single MMAPI Player, and loading of images and data
 * from packed resource files. init() must run first, because it creates the instance that receives
 * player events, starts the clock and empties the 32 sound slots. setReadBufferSize must give room
 * for a whole package before the first load. Resource ids carry a package number in their upper
 * bits and an entry index in the low 8 bits. openResource finds an entry and leaves its size in
 * static state, which readResource and the image loaders read straight afterwards.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Manager class, contains global variables and routines.
 *
 */
public final class ResourceManager implements PlayerListener {
	
	/**
	 * Created by init() and added as listener to each player built in preparePlayer.
	 */
	private static ResourceManager instance;
	private static long startTime;
	private static Random random = new Random(System.currentTimeMillis());
	
	/**
	 * Indexed by the sound type stored through loadSound, so types must lie in 0..6.
	 */
	private static final String[] MIME_TYPES = {
		"audio/midi", 
		"audio/x-wav", 
		"audio/mpeg",	// Mpeg 3 (Layer III).
		"audio/vnd.qcelp",
		"audio/amr",
		"",
		""
	};

	/**
	 * Counts down repeats of the playing sound. Each END_OF_MEDIA event lowers a positive
	 * loopCount, and once loopCount is 0 the sound is marked stopped, so isPlaying turns false. A
	 * loopCount of -1 (endless) is left untouched. The event is compared by reference with the
	 * library constant.
	 */
	public final void playerUpdate(Player player, String event, Object param) {
		if (event == PlayerListener.END_OF_MEDIA) {
			if (loopCount == 0)
				playerState = 0;
			else
			if (loopCount > 0)
				loopCount--;
		}
	}
	
	public static void sleep(long time) {
		try {
			Thread.sleep(time);
		}
		catch(InterruptedException e) {
		}
	}

	/**
	 * Closes a stream that may be null and ignores any exception, so it can sit in finally blocks.
	 */
	public static final void closeInputStream(InputStream in) {
		try {
			if (in != null)
				in.close();
		} catch (Exception e) {
		}
	}

	public static final void closeOutputStream(OutputStream out) {
		try {
			if(out != null)
				out.close();
		} catch(Exception e) {
		}
	}

	/**
	 * Swaps the two bytes of a 16-bit value, so 0x1234 becomes 0x3412; the mask after the right
	 * shift drops sign-extended bits of negative values.
	 */
	public static final short swapBytes(short value) {
		return (short)((value & 255) << 8 | value >> 8 & 255);
	}

	/**
	 * Milliseconds since init(), truncated to int; updateTimer samples it.
	 */
	public static int getElapsedMillis() {
		return (int)(System.currentTimeMillis() - startTime);
	}

	// get random integer in range [0 .. max - 1].
	public static int nextRandom(int max) {
		// A non-positive bound returns 0 instead of dividing by zero.
		if(max <= 0)
			return 0;
		int n;
		n = random.nextInt();
		// Java's % keeps the sign of the dividend, so negative draws are folded back: nextInt -7
		// with max 5 gives -(-2) = 2.
		if(n < 0)
			return -(n % max);
		else
			return n % max;
	}
	
	public static void setRandomSeed(int seed) {
		random.setSeed(seed);
	}
	
	
	

	/**
	 * Raw sound bytes for 32 slots, filled by loadSound and cleared by unloadAllSounds.
	 */
	private static byte[][] soundData;
	private static int[] soundTypes;
	
	/**
	 * 1 after a sound has been started and 0 otherwise; preparePlayer does nothing while it is
	 * nonzero.
	 */
	private static int playerState;

	private static Player player;
	private static boolean enabled;
	
	/**
	 * Slot whose data the current player holds, or -1; playSound compares against it to reuse the
	 * player.
	 */
	private static int currentSound;
	/**
	 * Repeats still to come after the current play, or -1 for endless.
	 */
	private static int loopCount;
	
	

	private static void resetSounds() {
		soundData = new byte[32][];
		soundTypes = new int[32];
		playerState = 0;
		currentSound = -1;
		loopCount = 0;
	}
	
	
	public static boolean isPlaying(int sound) {
		return playerState == 1 && sound == currentSound;
	}
	
	/**
	 * Reads resource id into an empty slot 0..31 and stores its type. Returns false for an
	 * out-of-range or occupied slot or a failed read, so a slot must be cleared by unloadAllSounds
	 * before it can be reloaded.
	 */
	public static boolean loadSound(int id, int index, int type) throws IOException {
		if(index < 0 || index >= 32 || soundData[index] != null)
			return false;
		
		try {
			soundData[index] = readResource(id);
		} catch(IOException e) {
			return false;
		}
		soundTypes[index] = type;
		return true;
	}
	
	/**
	 * Builds a realized player for the slot unless it already holds that slot or playerState is
	 * nonzero; playSound resets both before calling. The previous player is closed first, and any
	 * failure leaves no player and currentSound -1.
	 */
	private static void preparePlayer(int sound) {
		if (currentSound == sound || playerState != 0)
			return;
		
		// try closing if some player still exists.
		try {
			if (player != null) {
				player.close();
				player = null;
			}
		} catch (Exception e) {
		}
		ByteArrayInputStream bis = null;
		try {
			bis = new ByteArrayInputStream(soundData[sound]);
			player = Manager.createPlayer(bis, MIME_TYPES[soundTypes[sound]]);
			player.addPlayerListener(instance);
			player.realize();
			currentSound = sound;
		} catch(Exception e) {
			currentSound = -1;
			playerState = 0;
			
			if(player != null) {
				player.close();
				player = null;
			}
		} finally {
			closeInputStream(bis);
		}
	}
	
	/**
	 * Plays a loaded slot while sound is enabled. A different slot gets a fresh player. The same
	 * slot reuses its player, stopped and rewound to media time 0, or to 1 microsecond if 0 fails.
	 * loop counts extra repeats, or -1 for endless; setLoopCount counts total plays, so loop 2
	 * becomes 3 plays while loopCount keeps 2 for playerUpdate. Any failure closes the player and
	 * leaves nothing playing.
	 */
	public static void playSound(int sound, int loop) {
		if(!enabled || sound == -1 || soundData[sound] == null)
			return;
	
		if(currentSound != sound) {
			currentSound = -1;
			playerState = 0;
			preparePlayer(sound);
		} else {
			try {
				player.stop();
			} catch(Exception e) {
			}
			try {
				player.setMediaTime(0L);
			} catch(Exception e) {
				try {
					player.setMediaTime(1L);
				} catch(Exception ex) {
				}
			}
		}
		try {
			loopCount = loop;
			if (loop != -1) ++loop;
			player.setLoopCount(loop);
			player.start();
			playerState = 1;
		} catch (Exception e) {
			currentSound = -1;
			playerState = 0;
			if (player != null) {
				player.close();
				player = null;
			}
		}
	}
	
	public static void stop() {
		stopPlayer();
	}

	/**
	 * Resets the playing state only when a player exists and stop() did not throw; the player is
	 * kept for reuse.
	 */
	public static void stopPlayer() {
		try {
			if (player != null) {
				player.stop();
				currentSound = -1;
				playerState = 0;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Clears the player and the playing state even if close() throws.
	 */
	private static void closePlayer() {
		try {
			if (player != null)
				player.close();
		} catch (Exception exception) {
		} finally {
			currentSound = -1;
			playerState = 0;
			player = null;
		}
	}

	/**
	 * The player is closed before the slot data is dropped, so the next playSound builds a new
	 * player.
	 */
	public static void unloadAllSounds() {
		closePlayer();
		for(int i = 0; i < 32; i++)
			soundData[i] = null;
	}

	/**
	 * Disabling stops playback at once; enabling starts nothing by itself.
	 */
	public static void setEnabled(boolean enable) {
		if(!enable)
			stopPlayer();
		enabled = enable;
	}
	
	
	
	public static byte[] readBuffer;							// buffer for resource loading operations.
	/**
	 * Maps a package path to its bytes; entries stay until the program ends.
	 */
	private static Hashtable resourceCache  = new Hashtable();	// loaded resource packages.
	/**
	 * Overwritten by every openResource call, so it must be read before another resource is
	 * opened.
	 */
	private static int entrySize;								// current resource entry size.
	/**
	 * Holds a palette entry copied in loadFramedImage; 1024 bytes is the most it takes.
	 */
	private static byte[] tempBuffer = new byte[1024];  		// temp buffer.

	public static void init() {
		instance = new ResourceManager();
		
		startTime = System.currentTimeMillis();
		resetSounds();
		initKeyMap();
	}

	/**
	 * 0 frees the buffer; a new array is made only when the size changes.
	 */
	public static void setReadBufferSize(int size) {
		if(size == 0) {
			readBuffer = null;
			return;
		}
		if(readBuffer == null || size != readBuffer.length)
			readBuffer = new byte[size];
	}

	/**
	 * Returns the bytes of a package from the cache. Otherwise it reads the file until read
	 * returns 0 or -1, and caches a copy trimmed to the bytes read. A missing file raises
	 * IOException with the path as message.
	 */
	private static byte[] loadResourceBytes(int id) throws IOException {
		InputStream is = null;
		// Package N is read from the resource "/N.v" into readBuffer, so setReadBufferSize() must
		// be called first with room for the whole file.
		String path = new StringBuffer().append("/").append(id).append(".v").toString();
		byte data[] = null;
		try {
			if ((data = (byte[])resourceCache.get(path)) == null) {
				// The String's Class only serves to reach getResourceAsStream; the leading slash
				// makes the path absolute.
				if ((is = path.getClass().getResourceAsStream(path)) == null)
					throw new IOException(path);
				int len = 0;
				for (int n; (n = is.read(readBuffer, len, readBuffer.length - len)) > 0; )
					len += n;
				data = new byte[len];
				System.arraycopy(readBuffer, 0, data, 0, len);
				resourceCache.put(path, data);
			} 
		} finally {
			closeInputStream(is);
		}
		return data;
	}
	
	
	
	/**
	 * Opens entry id & 255 of package id >> 8 and returns a stream at the entry's first byte, with
	 * its size left in entrySize. A package holds an int count, an int total size and one int
	 * offset per entry, each offset counted from the package start. Example: with count 3, size
	 * 120 and offsets 20, 50, 90, entry 1 has size 90-50 = 40 and skips 50-20 = 30 bytes past the
	 * 20-byte header. Entry 2 has no successor, so its size is 120-90 = 30.
	 */
	public static DataInputStream openResource(int id) throws IOException {
		DataInputStream dis = null;
		ByteArrayInputStream bis = null;
		try {
			int packageId = id >> 8;
			byte chunkData[] = loadResourceBytes(packageId);
			
			bis = new ByteArrayInputStream(chunkData);
			dis = new DataInputStream(bis);
			
			int count = dis.readInt();	// number of entries in the package.
			int index = id & 255;	// this extacts index from id (0-255).
			int size = dis.readInt();	// size of the package.
			int offset = 0;	// offset of entry identified by id.
			int noffset = 0;	// offset of entry identified by id+1.
			int shift = 0;
		
			// Every offset is read, even past the wanted index, so the stream ends right after the
			// offset table.
			for (int i = 0; i < count; i++) {
				int j = dis.readInt();
				if (i == index)
					offset = j;
				else
					if (i == index + 1)
						noffset = j;
			}
		
			// No following entry was found, so the entry runs to the package size.
			if (noffset == 0)
				noffset = size;
				
			entrySize = noffset - offset;

			if ((shift = offset - (8 + 4 * count)) > 0) // skipping oversize.
				dis.skipBytes(shift);
		} finally {
			// Closing a ByteArrayInputStream has no effect, so the returned stream still reads the
			// package bytes.
			closeInputStream(bis);
		}
		return dis;
	}

	/**
	 * Palette bytes for buildImage, up to 780.
	 */
	private static byte[] buffer = new byte[780];
	/**
	 * First 33 bytes of an image entry, copied unchanged to the start of the rebuilt image.
	 */
	private static byte[] header = new byte[33];
	
	
	
	
	private static Image buildImage(DataInputStream imageIs, DataInputStream tabIs, int length) throws IOException {
		return buildImage(imageIs, tabIs, null, length);
	}
	
	// loads PNG image from data input stream.
	private static final Image buildImage(DataInputStream dis, DataInputStream pal, byte[] tmp, int length) throws IOException {
		
		// Rebuilds an image file in memory. The 33-byte header from dis comes first. Palette bytes
		// follow, taken from tmp if given, else from pal: one read's worth when length is -1,
		// otherwise length bytes. Then each chunk of dis is copied as length, type, data and
		// checksum, skipping one chunk type as checked below. Copying stops after the chunk of
		// type 1229278788, and the bytes go to Image.createImage.
		ByteArrayOutputStream baos_png_all = null;
		ByteArrayOutputStream baos_png     = null;
		DataOutputStream dos_png 		   = null;
		try {
			baos_png_all = new ByteArrayOutputStream();
			dis.read(header);
			baos_png_all.write(header);
			
			int chunkSize;
			int type;

			if (tmp != null)
				baos_png_all.write(tmp, 0, length);
			else
				if (length == -1) {
					int k = pal.read(buffer);
					baos_png_all.write(buffer, 0, k);
				} else {
					pal.read(buffer, 0, length);
					baos_png_all.write(buffer, 0, length);
				}
			
			do {
				chunkSize = dis.readInt();
				type = dis.readInt();
				
				// Each chunk is rebuilt in its own buffer: 4-byte length, 4-byte type, data and
				// 4-byte checksum, so 12 bytes plus the data.
				baos_png = new ByteArrayOutputStream(chunkSize + 12);
				dos_png = new DataOutputStream(baos_png);
				
				dos_png.writeInt(chunkSize);
				dos_png.writeInt(type);
				if (chunkSize > 0) {
					byte chunkData[] = new byte[chunkSize];
					dis.read(chunkData);
					baos_png.write(chunkData);
				}
				
				int crc = dis.readInt();
				dos_png.writeInt(crc);
				if(type != 1347179589) // palette is written with an alpha chunk already.
					baos_png_all.write(baos_png.toByteArray());
			}
			while (type != 1229278788);
			
			byte png[] = baos_png_all.toByteArray();
			return Image.createImage(png, 0, png.length);
		} finally {
			closeOutputStream(dos_png);
			closeOutputStream(baos_png);
			closeOutputStream(baos_png_all);
		}
	}
	

	/**
	 * The array is sized from entrySize just after openResource, so it holds exactly the entry.
	 */
	public static byte[] readResource(int id) throws IOException {
		DataInputStream dis = null;
		byte data[] = null;
		try {
			dis = openResource(id);
			data = new byte[getEntrySize()];
			dis.read(data);
		} finally {
			closeInputStream(dis);
		}
		return data;
	}
	
	// get current entry size.
	private static int getEntrySize() {
		return entrySize;
	}
	
	// load static / using packages sprites.
	public static Sprite loadSprite(int imageId, int packageId, int spriteId, boolean cache) throws IOException {
		// packageId, when not -1, is the palette entry for a framed image. Returns null when the
		// image or the sprite data is missing. spriteId -1 gives a sprite without frame data,
		// which draws the whole image.
		Image img = null;
		
		if(packageId != -1)
			img = loadFramedImage(imageId, packageId, cache);
		else
			img = loadImage(imageId, cache);

		if(img != null) {
			if(spriteId == -1)
				return new Sprite(img, null);
			
			LevelData spr = loadSpriteData(spriteId, cache);
			if(spr != null)
				return new Sprite(img, spr);
		}
		return null;
	}

	private static Hashtable objectCache = new Hashtable();
	// load sprite data from resources.
	private static LevelData loadSpriteData(int id, boolean cache) throws IOException {
		// With cache false nothing is looked up or stored, so each call parses a new LevelData.
		Integer key = null;
		LevelData result = null;
		if(cache) {
			key = new Integer(id);
			result = (LevelData) objectCache.get(key);
		}
		if (result == null) {
			DataInputStream dis = null;
			try {
				dis = openResource(id);
				result = new LevelData(dis);
			}
			finally {
				closeInputStream(dis);
			}
			if(cache)
				objectCache.put(key, result);
		}
		return result;
	}

	/**
	 * Shared by loadImage, keyed by id, and loadFramedImage, keyed by palId << 16 | imageId.
	 */
	private static Hashtable imageCache = new Hashtable();
	// load standard image from resources.
	public static Image loadImage(int id, boolean cache) throws IOException {
		Image result = null;
		Integer key = null;
		if(cache) {
			key = new Integer(id);
			result = (Image) imageCache.get(key);
		}
	
		byte[] data;
		if(result == null) {
			data = readResource(id);
			result = Image.createImage(data, 0, data.length);
			if(result != null && cache)
				imageCache.put(key, result);
		}
		return result;
	}

	// load image with custom palette table.
	private static Image loadFramedImage(int imageId, int palId, boolean cache) throws IOException {
		// Example key: palette 2 with image 0x0105 gives 0x20105.
		Integer key = null;
		Image result = null;
		if(cache) {
			key = new Integer(palId << 16 | imageId);
			result = (Image) imageCache.get(key);
		}
		if(result == null) {
			DataInputStream imageIs = null;
			DataInputStream tabIs = null;
			ByteArrayInputStream buf = null;
			try {
				// The palette entry is copied to tempBuffer and its size kept in a local, because
				// opening the image entry next overwrites entrySize.
				tabIs = openResource(palId);
				int entrySize = getEntrySize();
				tabIs.read(tempBuffer, 0, entrySize);
				closeInputStream(tabIs);
				tabIs = null;
				buf = new ByteArrayInputStream(tempBuffer); 
				tabIs = new DataInputStream(buf);
				imageIs = openResource(imageId);
				result = buildImage(imageIs, tabIs, entrySize);
			} catch(Exception e) {
			} finally {
				closeInputStream(imageIs);
				closeInputStream(tabIs);
				closeInputStream(buf);
			}
			// Any exception above leaves result null; null is returned uncached, so loadSprite
			// returns null.
			if(result != null && cache)
				imageCache.put(key, result);
		}
		return result;
	}

	// read a record from the record store, null when it cannot be read.
	public static byte[] loadRecord(String name, int recordId) {
		byte[] data = null;
		RecordStore store = null;
		try {
			// false means a missing store is not created; that and other store errors give null.
			store = RecordStore.openRecordStore(name, false);
			data = store.getRecord(recordId);
		} catch (RecordStoreException e) {
		} finally {
			try {
				if (store != null)
					store.closeRecordStore();
			} catch (RecordStoreException e) {
			}
		}
		return data;
	}

	// write a record (adds a new one for -1 or an unknown id), returns its id or -1.
	public static int saveRecord(String name, int recordId, byte[] data) {
		// Opens the store, creating it if needed. -1 always adds a new record. An id the store
		// rejects as invalid is added as a new record, so the returned id can differ from
		// recordId. Errors return -1.
		int id = -1;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, true);
			if (recordId == -1)
				id = store.addRecord(data, 0, data.length);
			else {
				try {
					store.setRecord(recordId, data, 0, data.length);
					id = recordId;
				} catch (InvalidRecordIDException e) {
					id = store.addRecord(data, 0, data.length);
				}
			}
		} catch (RecordStoreException e) {
		} finally {
			try {
				if (store != null)
					store.closeRecordStore();
			} catch (RecordStoreException e) {
			}
		}
		return id;
	}






	// standard global timer.
	public static int accumulatedTime;			// total time (always updated).
	/**
	 * Sum of frame deltas since start, excluding paused frames.
	 */
	public static int deltaTime;					// elapsed time for current frame (capped at 200ms).
	public static int lastTime;		// last sampled time.
	public static boolean paused;

	public static int getTotalTime() {
		return accumulatedTime;
	}
	
	// handle elapsed and delta time.
	public static void updateTimer() {
		// Time going backwards counts as 0. lastTime moves even while paused, so resuming adds no
		// jump. Example: elapsed 1000 with lastTime 700 gives dt 300, capped to 200, and
		// accumulatedTime grows by 200.
		int elapsedTime = ResourceManager.getElapsedMillis();
	
		int dt = elapsedTime - lastTime;
		if (dt > 0)
			lastTime = elapsedTime;
		else
			dt = 0;
		
		if(paused) {
			deltaTime = 0;
			return;
		}
		else
		if(dt > 200)
			dt = 200;
		
		deltaTime = dt;
		accumulatedTime += deltaTime;
	}
	
	// key table, entries start at -1.
	private static int[] keyMap;

	private static void initKeyMap() {
		keyMap = new int[128];
		for(int i = 0; i < 128; i++)
			keyMap[i] = -1;
	}
	
	/**
	 * Packs a button code into the high 16 bits and a second index into the low 16 bits; unmatched
	 * keys give 0. Canvas game actions UP(1), LEFT(2), RIGHT(5), DOWN(6) and FIRE(8) set the pair
	 * first. The raw key switch runs afterwards and overrides it for KEY_NUM0..9 (48-57), * (42),
	 * # (35) and four negative codes. Example: key 50 gives 3 << 16 | 2 = 196610.
	 */
	public static final int keyToButton(int key) {
		int code = 0;
		int i = 0;
		// getGameAction throws IllegalArgumentException for an invalid key code; the raw key
		// switch still runs.
		try {
			switch (((Canvas) AppHost.instance).getGameAction(key)) {
				case 1: {
					code = 15;
					i = 2;
					break;
				}
				case 2: {
					code = 13;
					i = 4;
					break;
				}
				case 5: {
					code = 14;
					i = 5;
					break;
				}
				case 6: {
					code = 16;
					i = 3;
					break;
				}
				case 8: {
					code = 30;
					i = 1;
					break;
				}
			}
		} catch (IllegalArgumentException e) {
		}
		switch (key) {
			case 48: {
				code = 1;
				i = 12;
				break;
			}
			case 49: {
				code = 2;
				i = 6;
				break;
			}
			case 50: {
				code = 3;
				i = 2;
				break;
			}
			case 51: {
				code = 4;
				i = 7;
				break;
			}
			case 52: {
				code = 5;
				i = 4;
				break;
			}
			case 53: {
				code = 6;
				i = 1;
				break;
			}
			case 54: {
				code = 7;
				i = 5;
				break;
			}
			case 55: {
				code = 8;
				i = 8;
				break;
			}
			case 56: {
				code = 9;
				i = 3;
				break;
			}
			case 57: {
				code = 10;
				i = 9;
				break;
			}
			case 42: {
				code = 11;
				i = 10;
				break;
			}
			case 35: {
				code = 12;
				i = 11;
				break;
			}
			case -5: {
				code = 20;
				i = 14;
				break;
			}
			case -6: {
				code = 17;
				i = 17;
				break;
			}
			case -8: {
				code = 21;
				i = 13;
				break;
			}
			case -7: {
				code = 18;
				i = 18;
				break;
			}
		}
		return code << 16 | i;
	}
}
