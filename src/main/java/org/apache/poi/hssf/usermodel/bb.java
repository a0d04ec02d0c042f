package org.apache.poi.hssf.usermodel;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.b.b;
import org.apache.poi.hssf.record.FeatRecord;

/**
 * A sheet's protection: whether it is protected (a is false then), its password hash, what a protected
 * sheet still allows (the getters and setters a..o, bits 0..14 of the sheet feature header) and the
 * ranges that a password unlocks.
 */
public class bb {

    /** A range that a password unlocks: its title c(), password hash d() and cell ranges. */
    public static class a_2 {
        public boolean a;
        private final List<b> refs = new ArrayList<>();
        private String title = "";
        private int passwordHash;

        /** The salted hash of the range's password. */
        public final ba.Salted hash = new ba.Salted();
        private String securityDescriptor;

        /** The salted hash of the range's password: value, algorithm, salt, spin count. */
        public ba e() {
            return hash.value;
        }

        public String f() {
            return hash.algorithm;
        }

        public ba g() {
            return hash.salt;
        }

        public long h() {
            return hash.spinCount;
        }

        /** The security descriptor of the range (who may edit it without the password), or null. */
        public String a() {
            return securityDescriptor;
        }

        /** Takes the range from a FEAT record; false when it holds no cells. */
        public boolean a(FeatRecord feat) {
            for (b ref : feat._refs) {
                if (ref != null)
                    refs.add(ref);
            }
            title = feat._featProtection.c.c_3;
            passwordHash = feat._featProtection.b;
            return !refs.isEmpty();
        }

        public int i() {
            return refs.size();
        }

        public b b(int index) {
            return refs.get(index);
        }

        public void a(b ref) {
            refs.add(ref);
        }

        public String c() {
            return title;
        }

        public void a(String title) {
            this.title = title;
        }

        public int d() {
            return passwordHash;
        }

        public void a(int hash) {
            passwordHash = hash;
        }
    }

    /** True while the sheet is not protected. */
    public boolean a = true;
    private int passwordHash;
    /** Bits 0..14: what a protected sheet allows. Objects (0) and scenarios (1) are allowed unless set. */
    private int allowed = 0x4400;
    private final List<a_2> ranges = new ArrayList<>();

    private boolean bit(int n) {
        return (allowed & (1 << n)) != 0;
    }

    private void bit(int n, boolean on) {
        allowed = on ? allowed | (1 << n) : allowed & ~(1 << n);
    }

    public boolean j() {
        return bit(0);
    }

    public void j(boolean on) {
        bit(0, on);
    }

    public boolean l() {
        return bit(1);
    }

    public void l(boolean on) {
        bit(1, on);
    }

    public boolean d() {
        return bit(2);
    }

    public void d(boolean on) {
        bit(2, on);
    }

    public boolean e() {
        return bit(3);
    }

    public void e(boolean on) {
        bit(3, on);
    }

    public boolean f() {
        return bit(4);
    }

    public void f(boolean on) {
        bit(4, on);
    }

    public boolean h() {
        return bit(5);
    }

    public void h(boolean on) {
        bit(5, on);
    }

    public boolean i() {
        return bit(6);
    }

    public void i(boolean on) {
        bit(6, on);
    }

    public boolean g() {
        return bit(7);
    }

    public void g(boolean on) {
        bit(7, on);
    }

    public boolean b() {
        return bit(8);
    }

    public void b(boolean on) {
        bit(8, on);
    }

    public boolean c() {
        return bit(9);
    }

    public void c(boolean on) {
        bit(9, on);
    }

    public boolean m() {
        return bit(10);
    }

    public void m(boolean on) {
        bit(10, on);
    }

    public boolean o() {
        return bit(11);
    }

    public void o(boolean on) {
        bit(11, on);
    }

    public boolean a() {
        return bit(12);
    }

    public void a(boolean on) {
        bit(12, on);
    }

    public boolean k() {
        return bit(13);
    }

    public void k(boolean on) {
        bit(13, on);
    }

    public boolean n() {
        return bit(14);
    }

    public void n(boolean on) {
        bit(14, on);
    }

    /** The salted hash of the sheet's password. */
    public final ba.Salted hash = new ba.Salted();

    /** The salted hash of the sheet's password: value, algorithm, salt, spin count. */
    public ba q() {
        return hash.value;
    }

    public String r() {
        return hash.algorithm;
    }

    public ba s() {
        return hash.salt;
    }

    public long t() {
        return hash.spinCount;
    }

    /** The password hash (0: no password). */
    public int p() {
        return passwordHash;
    }

    public void a(int hash) {
        passwordHash = hash;
    }

    /** The number of unlockable ranges. */
    public int F() {
        return ranges.size();
    }

    public a_2 b(int index) {
        return ranges.get(index);
    }

    public void a(a_2 range) {
        ranges.add(range);
    }

    public void c(int index) {
        ranges.remove(index);
    }

    /** Whether the sheet is protected and the feature of the bit is not allowed. */
    private boolean blocked(int feature) {
        return !a && !bit(feature);
    }

    /** Whether the sheet is protected. */
    public boolean E() {
        return !a;
    }

    /** What a protected sheet blocks: objects, formatting cells, columns, rows, inserting columns, rows, links. */
    public boolean G() {
        return blocked(0);
    }

    public boolean u() {
        return blocked(2);
    }

    public boolean v() {
        return blocked(3);
    }

    public boolean w() {
        return blocked(4);
    }

    public boolean x() {
        return blocked(5);
    }

    public boolean y() {
        return blocked(6);
    }

    public boolean z() {
        return blocked(7);
    }

    /** Deleting columns and rows, sorting and filtering. */
    public boolean A() {
        return blocked(8);
    }

    public boolean B() {
        return blocked(9);
    }

    public boolean C() {
        return blocked(11);
    }

    public boolean D() {
        return blocked(12);
    }

    /** The protection password hash of BIFF8 (0 for no password). */
    public static int hash(String password) {
        return password == null ? 0 : be.a(password.toCharArray());
    }
}
