package org.apache.poi.hssf.usermodel;

/**
 * A workbook's protection: whether it is protected (a is false then), whether its structure and its
 * windows are locked, and its password as the old 16-bit hash or as a salted hash (value, algorithm,
 * salt, spin count).
 */
public class WorkbookProtection {
    /** Whether the workbook is not protected. */
    public boolean a = true;
    private boolean lockStructure;
    private boolean lockWindows;
    private int passwordHash;
    private final HashBytes.Salted hash = new HashBytes.Salted();

    /** The 16-bit hash of a password as xls files and the older xlsx files keep it. */
    public static int a(char[] password) {
        if (password == null || password.length == 0)
            return 0;
        int hash = 0;
        for (int i = password.length - 1; i >= 0; i--) {
            hash = ((hash >> 14) & 1) | ((hash << 1) & 0x7FFF);
            hash ^= password[i];
        }
        hash = ((hash >> 14) & 1) | ((hash << 1) & 0x7FFF);
        hash ^= password.length;
        hash ^= 0xCE4B;
        return hash;
    }

    /** Whether the structure is locked. */
    public boolean b() {
        return lockStructure;
    }

    public void b(boolean on) {
        lockStructure = on;
    }

    /** Whether the windows are locked. */
    public boolean c() {
        return lockWindows;
    }

    public void c(boolean on) {
        lockWindows = on;
    }

    /** Sets the 16-bit password hash (0 for none). */
    public void b(int hash) {
        passwordHash = hash;
    }

    /** The 16-bit password hash. */
    public int d() {
        return passwordHash;
    }

    /** Whether the 16-bit hash is the workbook's (a workbook without any password takes any). */
    public boolean c(int legacyHash) {
        if (passwordHash == 0 && hash.value == null)
            return true;
        return passwordHash != 0 && legacyHash == passwordHash;
    }

    /** Sets the salted hash's value, algorithm, salt and spin count. */
    public void c(HashBytes value) {
        hash.value = value;
    }

    public void b(String name) {
        hash.algorithm = name;
    }

    public void d(HashBytes value) {
        hash.salt = value;
    }

    public void b(long count) {
        hash.spinCount = count;
    }

    /** The salted hash's value, algorithm, salt and spin count. */
    public HashBytes e() {
        return hash.value;
    }

    public String f() {
        return hash.algorithm;
    }

    public HashBytes g() {
        return hash.salt;
    }

    public long h() {
        return hash.spinCount;
    }

    /** The salted hash of a password with the workbook's algorithm, salt and spin count, or null without them. */
    public HashBytes b(char[] password) {
        if (hash.value == null || password == null)
            return null;
        return HashBytes.a(password, hash.algorithm, hash.salt, Math.max(hash.spinCount, 0));
    }

    /** Whether the salted hash is the workbook's. */
    public boolean e(HashBytes hash) {
        return hash != null && hash.equals(this.hash.value);
    }

    /** Whether the workbook is protected with its structure locked (sheets can't be added, moved or removed). */
    public boolean n() {
        return !a && lockStructure;
    }

    /** Whether the structure is locked, as the protection dialog starts. */
    public boolean o() {
        return lockStructure;
    }
}
