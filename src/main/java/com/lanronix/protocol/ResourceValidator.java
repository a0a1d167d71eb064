/*
 * Checks parsed type and version entries against built-in tables that give the highest supported
 * version per type. parse loads the two tables from a short array, and validate rejects any entry
 * whose type is unknown or whose version is newer than supported. findVersion looks up one version
 * from the parsed table. Both validate and findVersion depend on parse having run first, since a
 * fresh or cleared validator has no entries.
 */
package com.lanronix.protocol;

public class ResourceValidator {
    public ResourceValidator() {
        init();
    }

    /**
     * Searches only the parsed version table, linearly, and the first match wins. Before any parse
     * the count is 0, so it always throws.
     */
    public int findVersion(int type) throws GteException {
        int i = 0;
        while (i < versionEntryCount) {
            if (versionEntries[i].type == type)
                return versionEntries[i].version;
            i++;
        }
        throw new GteException(89, 1, type);
    }

    /**
     * data[0] and data[1] give the two entry counts, and then each short packs a type in its high
     * byte and a version in its low byte, with the type entries first. For {1, 1, 0x0B01, 0x0802}
     * it yields type entry (11, 1) and version entry (8, 2) and returns 8, the number of bytes
     * consumed.
     */
    public int parse(short[] data) throws GteException {
        int i = 0;
        // A negative count makes the allocation throw NegativeArraySizeException, and too few
        // entries cause an ArrayIndexOutOfBoundsException.
        int typeEntryCount = (int) data[i++];
        int versionEntryCount = (int) data[i++];
        typeEntries = null;
        versionEntries = null;
        typeEntries = new ShortPair[typeEntryCount];
        if (typeEntries == null)
            throw new GteException(1, 1, typeEntryCount);
        versionEntries = new ShortPair[versionEntryCount];
        if (versionEntries == null) {
            typeEntries = null;
            throw new GteException(1, 1, versionEntryCount);
        }
        int n = 0;
        while (n < typeEntryCount) {
            typeEntries[n] = new ShortPair();
            typeEntries[n].type = (short) ((data[i] & 0xff00) >> 8);
            typeEntries[n].version = (short) (data[i] & 0xff);
            ++n;
            ++i;
        }
        n = 0;
        while (n < versionEntryCount) {
            versionEntries[n] = new ShortPair();
            versionEntries[n].type = (short) ((data[i] & 0xff00) >> 8);
            versionEntries[n].version = (short) (data[i] & 0xff);
            ++n;
            ++i;
        }
        // The counts are updated only after both tables are filled.
        this.typeEntryCount = typeEntryCount;
        this.versionEntryCount = versionEntryCount;
        return i * 2;
    }

    /**
     * Drops the parsed tables and sizes the lookups to the full static tables.
     */
    public void init() {
        clear();
        knownTypeCount = knownTypes.length;
        knownVersionCount = knownVersions.length;
    }

    public void clear() {
        typeEntries = null;
        versionEntries = null;
        typeEntryCount = 0;
        versionEntryCount = 0;
        typeEntries = null;
        versionEntries = null;
    }

    /**
     * Each type entry must name a type in knownTypes with a version no higher than the one listed
     * there, and each version entry is checked the same way against knownVersions. In the
     * exception, the last argument carries the failing type and the one before it tells which
     * check failed. Type 99 passes with versions up to 3.
     */
    public void validate() throws GteException {
        int n, i;

        if (versionEntries == null || typeEntries == null)
            throw new GteException(91, 1, "", 1, 0);
        for (n = 0; n < typeEntryCount; ++n) {
            i = 0;
            while (i < knownTypeCount) {
                if (typeEntries[n].type == knownTypes[i].type)
                    break;
                ++i;
            }
            if (i == knownTypeCount)
                throw new GteException(90, 1, "", 3, typeEntries[n].type);
            if (typeEntries[n].version > knownTypes[i].version)
                throw new GteException(90, 1, "", 5, typeEntries[n].type);
        }
        for (n = 0; n < versionEntryCount; ++n) {
            i = 0;
            while (i < knownVersionCount) {
                if (versionEntries[n].type == knownVersions[i].type)
                    break;
                ++i;
            }
            if (i == knownVersionCount)
                throw new GteException(90, 1, "", 2, versionEntries[n].type);
            if (versionEntries[n].version > knownVersions[i].version)
                throw new GteException(90, 1, "", 4, versionEntries[n].type);
        }
    }

    private int typeEntryCount;
    private int versionEntryCount;
    private ShortPair[] typeEntries;
    private ShortPair[] versionEntries;

    private int knownTypeCount;
    private int knownVersionCount;

    /**
     * Lookups scan these tables linearly, so their order does not matter.
     */
    private static ShortPair knownTypes[] =
            {
                    new ShortPair((short) 11, (short) 1),
                    new ShortPair((short) 13, (short) 1),
                    new ShortPair((short) 27, (short) 1),
                    new ShortPair((short) 28, (short) 1),
                    new ShortPair((short) 31, (short) 1),
                    new ShortPair((short) 40, (short) 1),
                    new ShortPair((short) 41, (short) 1),
                    new ShortPair((short) 42, (short) 1),
                    new ShortPair((short) 53, (short) 1),
                    new ShortPair((short) 62, (short) 1),
                    new ShortPair((short) 67, (short) 1),
                    new ShortPair((short) 74, (short) 1),
                    new ShortPair((short) 99, (short) 3),
                    new ShortPair((short) 79, (short) 1),
            };
    private static ShortPair knownVersions[] =
            {
                    new ShortPair((short) 1, (short) 1),
                    new ShortPair((short) 8, (short) 2),
                    new ShortPair((short) 10, (short) 3),
                    new ShortPair((short) 13, (short) 1),
                    new ShortPair((short) 15, (short) 1),
            };
}
