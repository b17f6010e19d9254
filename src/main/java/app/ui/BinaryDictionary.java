/*
 * A read-only dictionary decoded from one binary image. The constructor walks the sections in a
 * fixed order and records where each one starts. It loads only the initial-character index
 * eagerly, into a HashMap. Strings are stored once in a shared pool, and other tables refer to
 * them by pool index, which readPoolBytes and readPoolString resolve. The word table serves
 * scores, syllables and hints, the reverse table serves byInitials, and the sorted
 * pool-index/score list serves contains and lookup. After construction, every lookup does a
 * lower-bound binary search with compareBytes and then reads fixed-size entries through absolute
 * gets or duplicates.
 */
package app.ui;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.EmptySet;
import kotlin.text.Charsets;

/**
 * Dictionary read from a ByteBuffer in which every multi-byte value is big-endian. Lookups
 * binary-search sections that must be sorted by unsigned UTF-8 byte order (compareBytes); that
 * order matches code point order.
 */
public final class BinaryDictionary implements Dictionary {
    /**
     * A big-endian duplicate of the caller's buffer. The constructor moves its position, so every
     * later read uses absolute offsets or a further duplicate.
     */
    public final ByteBuffer buffer;
    /**
     * Start of the string pool bytes, right after the 12-byte header of magic, version and pool
     * size.
     */
    public final int poolBase;
    /**
     * Start of the pool index, made of 6-byte entries: an int offset from poolBase, then an
     * unsigned short byte length.
     */
    public final int poolIndexBase;
    public final int wordDataBase;
    public final int wordCount;
    /**
     * Start of the 12-byte word entries: int key offset from wordDataBase, unsigned short key
     * length at +4, int first score slot at +6, unsigned short slot count at +10.
     */
    public final int wordEntryBase;
    /**
     * Start of the 8-byte score slots: an int pool index, then a float score at +4.
     */
    public final int scoreBase;
    /**
     * Maps one character to a set of strings and is fully decoded at construction, while every
     * other section is read on demand.
     */
    public final HashMap<Character, HashSet<String>> initialIndex;
    /**
     * Start of the 12-byte reverse entries, laid out like word entries, but their slots point into
     * the reverse index.
     */
    public final int reverseDataBase;
    /**
     * Start of the reverse key bytes that the reverse entries address.
     */
    public final int reverseEntryBase;
    public final int reverseCount;
    /**
     * Start of the 4-byte pool indices that reverse entry slots refer to.
     */
    public final int reverseIndexBase;
    /**
     * Start of the 8-byte sorted entries: an int pool index and a float score, ordered by the pool
     * string's bytes.
     */
    public final int sortedPayloadBase;
    public final int sortedCount;

    public BinaryDictionary(ByteBuffer buffer) {
        int pos;
        int i;
        // Working on a duplicate leaves the caller's position untouched, even though the
        // constructor moves this buffer's position below.
        this.buffer = buffer.duplicate().order(ByteOrder.BIG_ENDIAN);
        // header: magic number and format version 2
        if (this.buffer.getInt(0) != 1180255309 || this.buffer.getInt(4) != 2) throw new IllegalArgumentException("bad dict.bin".toString());
        int poolSize = this.buffer.getInt(8);
        this.poolBase = 12;
        pos = this.poolBase + poolSize;
        int poolCount = this.buffer.getInt(pos);
        // Equals poolBase + poolSize + 4, which skips the pool-count int.
        this.poolIndexBase = poolSize + 16;
        // Example: poolSize 100 and poolCount 10 give poolIndexBase 116, with the word-data size
        // int at 176.
        pos = poolCount * 6 + this.poolIndexBase;
        int wordDataSize = this.buffer.getInt(pos);
        this.wordDataBase = pos + 4;
        pos = this.wordDataBase + wordDataSize;
        this.wordCount = this.buffer.getInt(pos);
        this.wordEntryBase = pos + 4;
        pos = this.wordCount * 12 + this.wordEntryBase;
        int scoreCount = this.buffer.getInt(pos);
        this.scoreBase = pos + 4;
        pos = scoreCount * 8 + this.scoreBase;
        i = this.buffer.getInt(pos);
        pos += 4;
        // i is the number of initial-index records; a capacity of twice that keeps the map under
        // its load factor, so it never rehashes while filling.
        this.initialIndex = new HashMap(i * 2);
        int idx = 0;
        while (true) {
            if (!(idx < i)) break;
            // The key length is an unsigned short, masked with 65535 so that lengths above 32767
            // do not turn negative.
            int len = this.buffer.getShort(pos) & 65535;
            pos += 2;
            byte[] keyBytes = new byte[len];
            // The relative get reads from the position set here, and pos tracks the same offset by
            // hand, so both advance by len.
            this.buffer.position(pos);
            this.buffer.get(keyBytes);
            pos += len;
            HashSet hashSet = new HashSet(4);
            int m = this.buffer.getShort(pos) & 65535;
            pos += 2;
            int j = 0;
            while (true) {
                if (!(j < m)) break;
                // Member lengths are a single unsigned byte, so each member is at most 255 UTF-8
                // bytes.
                len = this.buffer.get(pos) & 255;
                pos += 1;
                byte[] memberBytes = new byte[len];
                this.buffer.position(pos);
                this.buffer.get(memberBytes);
                pos += len;
                hashSet.add(new String(memberBytes, Charsets.UTF_8));
                j += 1;
            }
            HashMap hashmap = this.initialIndex;
            String myStr = new String(keyBytes, Charsets.UTF_8);
            // Each key must decode to exactly one UTF-16 char; an empty key, or one that decodes
            // to two chars such as a character outside the BMP, aborts construction.
            if(myStr.length() == 0) throw new NoSuchElementException("Char sequence is empty.");
            else if(myStr.length() >= 2) throw new IllegalArgumentException("Char sequence has more than one element.");
            char myC = myStr.charAt(0);
            // A repeated key replaces the earlier set.
            hashmap.put(myC, hashSet);  
            idx += 1;
        }
        int reverseSize = this.buffer.getInt(pos);
        // reverseEntryBase marks the reverse key bytes here, and reverseDataBase marks the 12-byte
        // entries that follow them; byInitials passes them to findEntry in that role.
        this.reverseEntryBase = pos + 4;
        pos = this.reverseEntryBase + reverseSize;
        this.reverseCount = this.buffer.getInt(pos);
        this.reverseDataBase = pos + 4;
        pos = this.reverseCount * 12 + this.reverseDataBase;
        int reverseIndexCount = this.buffer.getInt(pos);
        this.reverseIndexBase = pos + 4;
        pos = reverseIndexCount * 4 + this.reverseIndexBase;
        this.sortedCount = this.buffer.getInt(pos);
        // The sorted entries are the last section and no size is read after them, so sortedCount
        // alone bounds the searches over them.
        this.sortedPayloadBase = pos + 4;
    }

    @Override 
    public final float[] scores(String key) {
        byte[] keyBytes = key.getBytes(Charsets.UTF_8);
        // A missing key yields an empty array, not null.
        int i = findEntry(this.wordEntryBase, this.wordDataBase, this.wordCount, keyBytes);
        if (i < 0) {
            return new float[0];
        }
        // Entries are 12 bytes, so index 3 starts at wordEntryBase + 36, with its first slot at
        // +42 and its slot count at +46.
        int offset = i * 12;
        int firstSlot = this.buffer.getInt(this.wordEntryBase + offset + 6);
        int slotCount = this.buffer.getShort(this.wordEntryBase + offset + 10) & 65535;
        float[] fArr = new float[slotCount];
        int j = 0;
        while (j < slotCount) {
            // Reads the float at +4 of each 8-byte slot. syllables reads the pool index at +0 of
            // the same slots, so the two arrays line up index for index.
            fArr[j] = this.buffer.getFloat(this.scoreBase + ((firstSlot + j) * 8) + 4);
            j++;
        }
        return fArr;
    }

    @Override 
    public final boolean contains(String str) {
        byte[] bytes = str.getBytes(Charsets.UTF_8);
        int lowerBound = 0;
        int upperBound = this.sortedCount;
        while (lowerBound < upperBound) {
            int mid = (lowerBound + upperBound) >>> 1;
            // Lower-bound search: it ends at the first sorted entry not below str, the only place
            // an equal entry can be.
            if (compareBytes(readPoolBytes(this.buffer.getInt(this.sortedPayloadBase + (mid * 8))), bytes) < 0) {
                lowerBound = mid + 1;
            } else {
                upperBound = mid;
            }
        }
        // lowerBound equal to sortedCount means every entry sorts below str. Otherwise the
        // candidate is re-read and compared as a String.
        return lowerBound < this.sortedCount && readPoolString(this.buffer.getInt(this.sortedPayloadBase + (lowerBound * 8))).equals(str);
    }

    @Override 
    public final List <String> continuations(char c) {
        // Passes c as a one-character prefix, so the result is lookup's completions after c.
        return lookup(String.valueOf(c)); 
    }

    @Override 
    public final String[] syllables(String key) {
        byte[] keyBytes = key.getBytes(Charsets.UTF_8);
        int i = findEntry(this.wordEntryBase, this.wordDataBase, this.wordCount, keyBytes);
        if (i < 0) {
            return new String[0];
        }
        int offset = i * 12;
        int firstSlot = this.buffer.getInt(this.wordEntryBase + offset + 6);
        int slotCount = this.buffer.getShort(this.wordEntryBase + offset + 10) & 65535;
        String[] strArr = new String[slotCount];
        int j = 0;
        while (j < slotCount) {
            strArr[j] = readPoolString(this.buffer.getInt(this.scoreBase + ((firstSlot + j) * 8)));
            j++;
        }
        return strArr;
    }

    @Override 
    public final Pair<String,Float>[] hints(String prefix, int limit, boolean anyLength) {
        byte[] prefixBytes = prefix.getBytes(Charsets.UTF_8);
        int lowerBound = 0;
        int upperBound = this.wordCount;
        while (lowerBound < upperBound) {
            int mid = (lowerBound + upperBound) >>> 1;
            // lowerBound ends at the first word entry not below prefix. Entries sort by bytes, so
            // all entries starting with prefix follow it contiguously.
            if (compareBytes(readWordBytes(this.wordEntryBase, this.wordDataBase, mid), prefixBytes) < 0) {
                lowerBound = mid + 1;
            } else {
                upperBound = mid;
            }
        }

        // true when the prefix ends with a space
        boolean endsWithSpace = !anyLength && prefixBytes.length != 0 && prefixBytes[prefixBytes.length - 1] == 32;

        HashMap hashMap = new HashMap(256);
        int index = lowerBound;
        while (true) {
            if (!(index < this.wordCount)) {
                break;
            }
            byte[] wordBytes = readWordBytes(this.wordEntryBase, this.wordDataBase, index);
            // A shorter entry cannot start with prefix, and in sorted order no later entry can
            // either.
            if (wordBytes.length < prefixBytes.length) {
                break;
            }
            boolean matches = true;
            int j = 0;
            int qw = prefixBytes.length;
            while (j < qw) {
                if (wordBytes[j] != prefixBytes[j]) {
                    matches = false;
                    break;
                }
                j += 1;
            }
            // The first entry that does not match ends the contiguous run of prefix matches.
            if(!(matches)) break;

            boolean stop;
            boolean sameLength;
            if(wordBytes.length == prefixBytes.length) sameLength = true;
            else sameLength = false;

            // With anyLength false and a prefix ending in a space, the scan stops at an exact match.
            // Otherwise it stops at the first longer entry whose next byte is not a space. A space
            // sorts below letters and digits, so the word itself and its space-separated phrases
            // come first.
            if(!(anyLength)) {
                // Example with anyLength false and prefix "ni": the scan collects "ni" and "ni
                // hao", then stops at "nin".
                if(sameLength) stop = endsWithSpace;
                else stop = !endsWithSpace && wordBytes[prefixBytes.length] != 32;
            } else stop = false;

            if (!stop) {
                int i4 = (index * 12) + this.wordEntryBase;
                int l = this.buffer.getInt(i4 + 6);
                int k = this.buffer.getShort(i4 + 10) & 65535;
                int o = 0;
                while (true) {
                    if (!(o < k)) break;
                    int i6 = this.scoreBase + ((l + o) * 8);

                    String readPoolStr = readPoolString(this.buffer.getInt(i6));
                    float readSnN = this.buffer.getFloat(i6 + 4);

                    // Several entries may name the same pool string. The map keeps its highest
                    // score, and on a tie it keeps the one seen first.
                    Float prev = (Float) hashMap.get(readPoolStr);
                    if (prev != null) { 
                        if (!(readSnN > (float) prev)) {
                            o += 1;
                            continue;
                        } 
                    }
                    hashMap.put(readPoolStr, readSnN);
                    o += 1;
                }
                index++;
            } else {
                break;
            }
        }

        // SortKeyComparator(21) decides the final order. take then keeps at most limit entries and
        // throws for a negative limit.
        SortKeyComparator comparator = new SortKeyComparator(21);
        Iterable take = CollectionsKt.take(CollectionsKt.sortedWith(hashMap.entrySet(), comparator), limit);
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(take, 10));
        Iterator it = take.iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            String key = (String) entry.getKey();
            float score = ((Number) entry.getValue()).floatValue();
            arrayList.add(new Pair(key, score));
        }
        return (Pair<String, Float>[]) arrayList.toArray(new Pair[0]);
    }

    @Override
    public final String[] byInitials(String initials) {
        byte[] keyBytes = initials.getBytes(Charsets.UTF_8);
        // entryBase receives reverseDataBase and dataBase receives reverseEntryBase, matching what
        // the constructor stored in each.
        int i = findEntry(this.reverseDataBase, this.reverseEntryBase, this.reverseCount, keyBytes);
        if (i < 0) {
            return new String[0];
        }
        int offset = i * 12;
        int firstSlot = this.buffer.getInt(this.reverseDataBase + offset + 6);
        int slotCount = this.buffer.getShort(this.reverseDataBase + offset + 10) & 65535;
        String[] strArr = new String[slotCount];
        int j = 0;
        while (j < slotCount) {
            // Reverse slots are 4-byte pool indices, unlike the 8-byte word slots that also carry
            // a score.
            strArr[j] = readPoolString(this.buffer.getInt(this.reverseIndexBase + ((firstSlot + j) * 4)));
            j++;
        }
        return strArr;
    }

    @Override
    public final Set<String> initialsOf(char c) {
        // Returns the stored set itself, so a caller's changes alter later results. A character
        // with no record gets the shared empty set.
        return this.initialIndex.get(c) != null ? (Set<String>) this.initialIndex.get(c) : EmptySet.INSTANCE;    
    }

    @Override
    public final String[] predict(String prefix, int limit, boolean anyLength) {
        // Keeps the order and limit of hints and drops the scores.
        Pair<String,Float>[] prefixMatches = hints(prefix, limit, anyLength);
        ArrayList<String> arrayList = new ArrayList(prefixMatches.length);
        for (Pair<String,Float> sp : prefixMatches) {
            arrayList.add((String)sp.getFirst());
        }
        return (String[]) arrayList.toArray(new String[0]);
    }
 
    @Override
    public final List<String> lookup(String prefix) {
        if (prefix.length() == 0) {
            // An empty prefix returns the empty list rather than every entry.
            return EmptyList.INSTANCE;
        }
        byte[] byteArr = prefix.getBytes(Charsets.UTF_8);
        
        int lowerBound = 0;
        int upperBound = this.sortedCount;
        while (lowerBound < upperBound) {
            int mid = (lowerBound + upperBound) >>> 1;
            byte[] readPoolBytesBuffer = readPoolBytes(this.buffer.getInt(this.sortedPayloadBase + (mid * 8)));
            if (compareBytes(readPoolBytesBuffer, byteArr) < 0) {
                lowerBound = mid + 1;
            } else {
                upperBound = mid;
            }
        }
        // The scan runs only if the first candidate has the prefix; otherwise no entry has it.
        if (lowerBound < this.sortedCount && readPoolString(this.buffer.getInt(this.sortedPayloadBase + (lowerBound * 8))).startsWith(prefix)) {

            // best 40 completions, kept sorted by descending score
            ArrayList<Pair<Float,String>> arrayList = new ArrayList(41);
            int index = lowerBound;
            while (index < this.sortedCount) {

                int entry = this.sortedPayloadBase + (index * 8);
                String readPoolStr = readPoolString(this.buffer.getInt(entry));
                // Entries with the prefix are contiguous, so the first one without it ends the
                // scan.
                if (!readPoolStr.startsWith(prefix)) break;

                index += 1;
                // After startsWith, equal length means the entry is the prefix itself, which
                // offers no completion. index has already been advanced, so continue cannot loop.
                if (readPoolStr.length() == prefix.length()) continue;

                float f = this.buffer.getFloat(entry + 4);
                // Once 40 entries are kept, a score must beat the lowest kept score to enter.
                if (arrayList.size() != 40 || f > ((Number) ((Pair<Float,String>) CollectionsKt.last(arrayList)).getFirst()).floatValue()) {
                    int insertAt = arrayList.size();

                    Float placeholder = 0.0f;
                    // The placeholder grows the list by one, which gives the shift loop below a
                    // free slot at the end.
                    arrayList.add(new Pair(placeholder, ""));
                    int i6 = insertAt;
                    while (true) {
                        if (i6 <= 0) break;

                        float f2 = ((Number) ((Pair<Float,String>) arrayList.get(i6-1)).getFirst()).floatValue();

                        // The strict comparison stops at equal scores, so among ties the earlier
                        // entry stays first. Example: scores [5, 3, 1] and f 4 shift 1 and 3 right
                        // and insert at 1, giving [5, 4, 3, 1].
                        if (!(f2 < f)) break;
                        arrayList.set(i6, (Pair) arrayList.get(i6-1));

                        i6 += -1;
                        insertAt += -1;
                    }

                    int substringStartIndex = prefix.length();
                    // Stores only the text after the prefix, so the returned list holds suffixes.
                    String substring = readPoolStr.substring(substringStartIndex);
                    arrayList.set(insertAt, new kotlin.Pair(Float.valueOf(f), substring));
                    // Drops the 41st entry, the lowest, so at most 40 remain.
                    if (arrayList.size() > 40) {
                        arrayList.remove(arrayList.size() - 1);
                    }
                } 
            }

            ArrayList<String> arrayList2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(arrayList, 10));

            for (Pair<Float,String> sp : arrayList) {
                arrayList2.add(sp.getSecond());
            }
            return arrayList2;
        }
        return EmptyList.INSTANCE;
    }
 
    /**
     * Returns the index of the entry whose bytes equal key, or -1. entryBase is the entry base,
     * dataBase the key data base and count the entry count.
     */
    public final int findEntry(int entryBase, int dataBase, int count, byte[] key) {
        int lowerBound = 0;
        int upperBound = count;
        while (lowerBound < upperBound) {
            int mid = (lowerBound + upperBound) >>> 1;
            if (compareBytes(readWordBytes(entryBase, dataBase, mid), key) < 0) {
                lowerBound = mid + 1;
            } else {
                upperBound = mid;
            }
        }
        // Example: with keys "a", "b", "d" and key "c", the search ends at lowerBound 2; "d"
        // differs from "c", so the result is -1.
        return (lowerBound >= count || compareBytes(readWordBytes(entryBase, dataBase, lowerBound), key) != 0) ? -1 : lowerBound;
    }

    /**
     * Reads the key of entry index through a duplicate, leaving the shared buffer's position
     * untouched.
     */
    public final byte[] readWordBytes(int entryBase, int dataBase, int index) {
        int entry = entryBase + (index * 12);
        int offset = this.buffer.getInt(entry);
        // The length is an unsigned short, so a key is at most 65535 bytes.
        byte[] byteArray = new byte[this.buffer.getShort(entry + 4) & 65535];
        ByteBuffer duplicate = this.buffer.duplicate();
        duplicate.position(dataBase + offset);
        duplicate.get(byteArray);
        return byteArray;
    }

    public final byte[] readPoolBytes(int poolIndex) {
        // Pool index entries are 6 bytes: an int offset from poolBase, then an unsigned short
        // length. A duplicate is used here too, so the shared position stays put.
        int entry = this.poolIndexBase + (poolIndex * 6);
        int offset = this.buffer.getInt(entry);
        byte[] byteArray = new byte[this.buffer.getShort(entry + 4) & 65535];
        ByteBuffer duplicate = this.buffer.duplicate(); 
        duplicate.position(this.poolBase + offset);
        duplicate.get(byteArray);
        return byteArray;
    }

    public final String readPoolString(int poolIndex) {
        return new String(readPoolBytes(poolIndex), Charsets.UTF_8);
    }

    /**
     * Compares bytes as unsigned values; when one array is a prefix of the other, the shorter
     * sorts first. Example: 0xE4 against 0x61 gives 228 - 97 = 123, which puts non-ASCII after
     * ASCII, whereas signed bytes would give -28 - 97 = -125.
     */
    public static int compareBytes(byte[] bArr, byte[] bArr2) {
        int min = Math.min(bArr.length, bArr2.length);
        int i = 0;
        while (i < min) {
            int i2 = (bArr[i] & 255) - (bArr2[i] & 255);
            if (i2 != 0) {
                return i2;
            }
            i++;
        }
        return bArr.length - bArr2.length;
    }
}
