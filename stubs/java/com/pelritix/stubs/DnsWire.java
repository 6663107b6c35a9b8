// Stand-in helper (no outside counterpart): the DNS message and tunnel-packet coding shared by the stand-in DNS server and the stand-in DNS tunnel clients.
package com.pelritix.stubs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * DNS wire format (RFC 1035, EDNS0 OPT of RFC 6891) and the stand-in tunnel's own packet
 * layout. Upstream a packet rides as base32 labels in front of the tunnel domain; downstream
 * as the rdata of the answer (TXT strings, or the raw rdata of NULL and other types).
 * <pre>
 * up:   flags(1) cid(2) sid(2) upOff(4) downOff(4) nonce(1) data...
 * down: flags(1) upAck(4) downOff(4) data...
 * </pre>
 */
final class DnsWire {
    static final int UP_HEADER = 14;
    static final int DOWN_HEADER = 9;
    /** Up flags: a hello carries the 8-byte key tag as its data; FIN ends the upstream. */
    static final int F_HELLO = 1, F_FIN = 2;
    /** Down flags: the hello was accepted; FIN ends the downstream; RST kills the session; UNKNOWN asks for a new hello. */
    static final int D_OK = 1, D_FIN = 2, D_RST = 4, D_UNKNOWN = 8;

    static final int TYPE_A = 1, TYPE_NS = 2, TYPE_CNAME = 5, TYPE_SOA = 6, TYPE_NULL = 10,
            TYPE_MX = 15, TYPE_TXT = 16, TYPE_AAAA = 28, TYPE_OPT = 41;

    private static final String B32 = "abcdefghijklmnopqrstuvwxyz234567";

    private DnsWire() {}

    /** A parsed query: header fields, the question and the EDNS payload size (0 = no OPT). */
    static final class Query {
        int id, flags, qtype, qclass, questionEnd, edns;
        String qname;
        byte[] raw;
    }

    static Query parse(byte[] b, int len) {
        if (len < 12) return null;
        Query q = new Query();
        q.raw = java.util.Arrays.copyOf(b, len);
        q.id = u16(b, 0);
        q.flags = u16(b, 2);
        if ((q.flags & 0x8000) != 0 || u16(b, 4) != 1) return null;
        StringBuilder name = new StringBuilder();
        int i = 12;
        while (true) {
            if (i >= len) return null;
            int l = b[i] & 0xff;
            if (l == 0) { i++; break; }
            if (l > 63 || i + 1 + l > len) return null;
            if (name.length() > 0) name.append('.');
            name.append(new String(b, i + 1, l, StandardCharsets.ISO_8859_1));
            i += 1 + l;
        }
        if (i + 4 > len) return null;
        q.qname = name.toString();
        q.qtype = u16(b, i);
        q.qclass = u16(b, i + 2);
        q.questionEnd = i + 4;
        int ar = u16(b, 10);
        int p = q.questionEnd;
        // Answer and authority counts are zero in a query; the additional section may hold OPT.
        for (int r = 0; r < ar && p + 11 <= len; r++) {
            if (b[p] != 0) break;
            int type = u16(b, p + 1);
            if (type == TYPE_OPT) q.edns = Math.max(512, u16(b, p + 3));
            p += 11 + u16(b, p + 9);
        }
        return q;
    }

    /** A query for name/type with a given id, recursion desired, with an OPT for the payload size. */
    static byte[] query(int id, String name, int type, int edns) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        put16(o, id);
        put16(o, 0x0100);
        put16(o, 1);
        put16(o, 0);
        put16(o, 0);
        put16(o, edns > 0 ? 1 : 0);
        putName(o, name);
        put16(o, type);
        put16(o, 1);
        if (edns > 0) putOpt(o, edns);
        return o.toByteArray();
    }

    /** A response to q: the question echoed, the given answers (each type + rdata), an OPT if q had one. */
    static byte[] response(Query q, int rcode, int[] types, List<byte[]> rdatas) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        put16(o, q.id);
        put16(o, 0x8000 | 0x0400 | (q.flags & 0x0100) | 0x0080 | (rcode & 0xf));
        put16(o, 1);
        put16(o, rdatas.size());
        put16(o, 0);
        put16(o, q.edns > 0 ? 1 : 0);
        o.write(q.raw, 12, q.questionEnd - 12);
        for (int i = 0; i < rdatas.size(); i++) {
            byte[] rd = rdatas.get(i);
            put16(o, 0xc00c);
            put16(o, types[i]);
            put16(o, 1);
            put16(o, 0);
            put16(o, 0);
            put16(o, rd.length);
            o.write(rd, 0, rd.length);
        }
        if (q.edns > 0) putOpt(o, 4096);
        return o.toByteArray();
    }

    /** Answers of a response: the rdata of each record of type `type`, or null if it is no answer to id. */
    static List<byte[]> answers(byte[] b, int len, int id, int type) {
        if (len < 12 || u16(b, 0) != id || (b[2] & 0x80) == 0) return null;
        List<byte[]> out = new ArrayList<>();
        if ((b[3] & 0x0f) != 0) return out;
        int p = skipName(b, 12, len) + 4;
        int an = u16(b, 6);
        for (int r = 0; r < an; r++) {
            p = skipName(b, p, len);
            if (p < 0 || p + 10 > len) return out;
            int t = u16(b, p);
            int rdl = u16(b, p + 8);
            if (p + 10 + rdl > len) return out;
            if (t == type) out.add(java.util.Arrays.copyOfRange(b, p + 10, p + 10 + rdl));
            p += 10 + rdl;
        }
        return out;
    }

    static int skipName(byte[] b, int i, int len) {
        while (i >= 0 && i < len) {
            int l = b[i] & 0xff;
            if (l == 0) return i + 1;
            if ((l & 0xc0) == 0xc0) return i + 2;
            i += l + 1;
        }
        return -1;
    }

    static final int TYPE_SRV = 33;

    /** The record type a client names ("txt", "null", "cname", "mx", "ns", "srv", "aaaa" or a number). */
    static int typeOf(String name) {
        switch (name.toLowerCase(Locale.ROOT)) {
            case "txt": return TYPE_TXT;
            case "null": return TYPE_NULL;
            case "cname": return TYPE_CNAME;
            case "mx": return TYPE_MX;
            case "ns": return TYPE_NS;
            case "srv": return TYPE_SRV;
            case "aaaa": return TYPE_AAAA;
            default: return Integer.parseInt(name);
        }
    }

    /** Bytes a downstream packet may take in answers of `type` with `avail` bytes left for records. */
    static int downRoom(int type, int avail, String domain) {
        int rr = avail - 12;
        if (rr <= 0) return 0;
        switch (type) {
            case TYPE_TXT: return rr * 255 / 256;
            case TYPE_AAAA: return Math.min(256, (avail / 28)) * 15 - 2;
            case TYPE_CNAME: case TYPE_NS: return nameRoom(rr, domain);
            case TYPE_MX: return nameRoom(rr - 2, domain);
            case TYPE_SRV: return nameRoom(rr - 6, domain);
            default: return Math.min(rr, 65535);
        }
    }

    /** Bytes that fit as base32 labels under domain in a name of at most `wire` bytes (and 255). */
    private static int nameRoom(int wire, String domain) {
        int room = Math.min(wire, 255) - domain.length() - 2;
        int chars = Math.max(0, room);
        while (chars > 0 && chars + (chars + 62) / 63 > room) chars--;
        return chars * 5 / 8;
    }

    /** The answers' rdata carrying a downstream packet in records of `type`. */
    static List<byte[]> encodeDown(int type, byte[] p, String domain) {
        List<byte[]> out = new ArrayList<>();
        switch (type) {
            case TYPE_TXT: out.add(txt(p)); break;
            case TYPE_AAAA: {
                // Each address: its index, then 15 bytes of [length(2) packet] cut in order.
                byte[] lp = new byte[p.length + 2];
                lp[0] = (byte) (p.length >> 8);
                lp[1] = (byte) p.length;
                System.arraycopy(p, 0, lp, 2, p.length);
                for (int i = 0, k = 0; i < lp.length; i += 15, k++) {
                    byte[] r = new byte[16];
                    r[0] = (byte) k;
                    System.arraycopy(lp, i, r, 1, Math.min(15, lp.length - i));
                    out.add(r);
                }
                break;
            }
            case TYPE_CNAME: case TYPE_NS: case TYPE_MX: case TYPE_SRV: {
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                int pre = type == TYPE_MX ? 2 : type == TYPE_SRV ? 6 : 0;
                for (int i = 0; i < pre; i++) o.write(0);
                putName(o, labels(base32(p, 0, p.length), 63) + "." + domain);
                out.add(o.toByteArray());
                break;
            }
            default: out.add(p);
        }
        return out;
    }

    /** The downstream packet carried by answers of `type` (the inverse of encodeDown). */
    static byte[] decodeDown(int type, List<byte[]> rds, String domain) {
        if (rds.isEmpty()) return null;
        switch (type) {
            case TYPE_TXT: return untxt(rds.get(0));
            case TYPE_AAAA: {
                byte[][] parts = new byte[rds.size()][];
                for (byte[] r : rds) if (r.length == 16 && (r[0] & 0xff) < parts.length) parts[r[0] & 0xff] = r;
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                for (byte[] r : parts) {
                    if (r == null) return null;
                    o.write(r, 1, 15);
                }
                byte[] lp = o.toByteArray();
                int n = u16(lp, 0);
                return n + 2 > lp.length ? null : java.util.Arrays.copyOfRange(lp, 2, n + 2);
            }
            case TYPE_CNAME: case TYPE_NS: case TYPE_MX: case TYPE_SRV: {
                byte[] r = rds.get(0);
                int i = type == TYPE_MX ? 2 : type == TYPE_SRV ? 6 : 0;
                StringBuilder name = new StringBuilder();
                while (i < r.length && r[i] != 0) {
                    int l = r[i] & 0xff;
                    if (name.length() > 0) name.append('.');
                    name.append(new String(r, i + 1, Math.min(l, r.length - i - 1), StandardCharsets.ISO_8859_1));
                    i += 1 + l;
                }
                String pre = under(name.toString(), domain);
                return pre == null ? null : unbase32(pre.replace(".", ""));
            }
            default: return rds.get(0);
        }
    }

    /** TXT rdata: the bytes cut into character-strings of at most 255. */
    static byte[] txt(byte[] data) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        int i = 0;
        do {
            int n = Math.min(255, data.length - i);
            o.write(n);
            o.write(data, i, n);
            i += n;
        } while (i < data.length);
        return o.toByteArray();
    }

    /** The bytes of a TXT rdata's character-strings, joined. */
    static byte[] untxt(byte[] rd) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        int i = 0;
        while (i < rd.length) {
            int n = rd[i] & 0xff;
            o.write(rd, i + 1, Math.min(n, rd.length - i - 1));
            i += 1 + n;
        }
        return o.toByteArray();
    }

    static String base32(byte[] b, int off, int len) {
        StringBuilder s = new StringBuilder();
        int buf = 0, bits = 0;
        for (int i = off; i < off + len; i++) {
            buf = (buf << 8) | (b[i] & 0xff);
            bits += 8;
            while (bits >= 5) {
                s.append(B32.charAt((buf >> (bits - 5)) & 31));
                bits -= 5;
            }
        }
        if (bits > 0) s.append(B32.charAt((buf << (5 - bits)) & 31));
        return s.toString();
    }

    /** Decodes base32 (any case, no padding), or null if a character is outside the alphabet. */
    static byte[] unbase32(String s) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        int buf = 0, bits = 0;
        for (int i = 0; i < s.length(); i++) {
            int v = B32.indexOf(Character.toLowerCase(s.charAt(i)));
            if (v < 0) return null;
            buf = (buf << 5) | v;
            bits += 5;
            if (bits >= 8) {
                o.write((buf >> (bits - 8)) & 0xff);
                bits -= 8;
            }
        }
        return o.toByteArray();
    }

    /** The base32 text cut into labels of at most `labelLen` characters, joined with dots. */
    static String labels(String enc, int labelLen) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < enc.length(); i += labelLen) {
            if (s.length() > 0) s.append('.');
            s.append(enc, i, Math.min(enc.length(), i + labelLen));
        }
        return s.toString();
    }

    /** Payload bytes that fit a query name of at most qnameLen characters under the domain. */
    static int capacity(String domain, int qnameLen, int maxLabels) {
        int room = qnameLen - domain.length() - 1;
        int chars = room;
        while (chars > 0 && chars + (chars + 62) / 63 - 1 > room) chars--;
        if (maxLabels > 0) chars = Math.min(chars, maxLabels * 63);
        return chars * 5 / 8;
    }

    /** The part of name in front of domain ("" for the domain itself), or null when name is not under it. */
    static String under(String name, String domain) {
        String n = name.toLowerCase(Locale.ROOT);
        String d = domain.toLowerCase(Locale.ROOT);
        if (n.equals(d)) return "";
        if (n.endsWith("." + d)) return name.substring(0, name.length() - d.length() - 1);
        return null;
    }

    static int u16(byte[] b, int i) {
        return ((b[i] & 0xff) << 8) | (b[i + 1] & 0xff);
    }

    static long u32(byte[] b, int i) {
        return ((long) u16(b, i) << 16) | u16(b, i + 2);
    }

    static void put32(byte[] b, int i, long v) {
        b[i] = (byte) (v >> 24);
        b[i + 1] = (byte) (v >> 16);
        b[i + 2] = (byte) (v >> 8);
        b[i + 3] = (byte) v;
    }

    private static void put16(ByteArrayOutputStream o, int v) {
        o.write(v >> 8);
        o.write(v);
    }

    private static void putName(ByteArrayOutputStream o, String name) {
        for (String l : name.split("\\.")) {
            if (l.isEmpty()) continue;
            byte[] b = l.getBytes(StandardCharsets.ISO_8859_1);
            o.write(b.length);
            o.write(b, 0, b.length);
        }
        o.write(0);
    }

    private static void putOpt(ByteArrayOutputStream o, int size) {
        o.write(0);
        put16(o, TYPE_OPT);
        put16(o, size);
        put16(o, 0);
        put16(o, 0);
        put16(o, 0);
    }
}
