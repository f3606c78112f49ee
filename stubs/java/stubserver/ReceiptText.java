// Stand-in for the app's backend (which can't be had here): reading receipt texts, i.e. the QR
// code of a Russian fiscal receipt ("t=20190101T1200&s=100.00&fn=...&i=...&fp=...&n=1") and the
// OCR text of a receipt photo.
package stubserver;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ReceiptText {
    private ReceiptText() {}

    /** The fields of a fiscal QR code: purchase time (mall local time), sum, drive, document, sign, kind. */
    record Qr(LocalDateTime time, BigDecimal sum, String fn, String fd, String fp, int kind) {
        String key() { return fn + "/" + fd + "/" + fp; }
    }

    private static final Pattern T = Pattern.compile("(\\d{8})T(\\d{4})(\\d{2})?");
    private static final Pattern SUM = Pattern.compile("\\d{1,9}(\\.\\d{1,2})?");

    /** The QR's fields, or null when the text is not a fiscal receipt's QR code. */
    static Qr parseQr(String text) {
        if (text == null) return null;
        Map<String, String> f = new HashMap<>();
        for (String pair : text.trim().split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) return null;
            f.put(pair.substring(0, eq).trim().toLowerCase(), pair.substring(eq + 1).trim());
        }
        String t = f.get("t"), s = f.get("s"), fn = f.get("fn"), fd = f.get("i"), fp = f.get("fp"), n = f.get("n");
        if (t == null || s == null || fn == null || fd == null || fp == null || n == null) return null;
        Matcher tm = T.matcher(t);
        if (!tm.matches() || !SUM.matcher(s).matches() || !fn.matches("\\d{16}")
                || !fd.matches("\\d{1,10}") || !fp.matches("\\d{1,10}") || !n.matches("[1-4]")) return null;
        try {
            LocalDate day = LocalDate.parse(tm.group(1), DateTimeFormatter.BASIC_ISO_DATE);
            String hhmm = tm.group(2), ss = tm.group(3) == null ? "00" : tm.group(3);
            LocalTime time = LocalTime.of(Integer.parseInt(hhmm.substring(0, 2)), Integer.parseInt(hhmm.substring(2)), Integer.parseInt(ss));
            BigDecimal sum = new BigDecimal(s);
            if (sum.signum() <= 0) return null;
            return new Qr(LocalDateTime.of(day, time), sum, fn, fd, fp, Integer.parseInt(n));
        } catch (java.time.DateTimeException | NumberFormatException e) {
            return null;
        }
    }

    // ---- OCR text of a photo: the total, the date, the time

    private static final Pattern TOTAL = Pattern.compile(
            "(?iu)(?:итого|итог|сумма|к оплате|всего)\\s*[:=]?\\s*(?:руб\\.?\\s*)?(\\d{1,3}(?:[ \\u00a0]\\d{3})+(?:[.,]\\d{1,2})?|\\d+(?:[.,]\\d{1,2})?)");
    private static final Pattern DATE_DMY = Pattern.compile("(?<!\\d)(\\d{2})[./-](\\d{2})[./-](\\d{4}|\\d{2})(?!\\d)");
    private static final Pattern DATE_YMD = Pattern.compile("(?<!\\d)(\\d{4})-(\\d{2})-(\\d{2})(?!\\d)");
    private static final Pattern TIME = Pattern.compile("(?<!\\d)([01]?\\d|2[0-3]):([0-5]\\d)(?!\\d)");
    private static final Pattern FN = Pattern.compile("(?iu)фн\\s*[:№#]?\\s*(\\d{16})");

    /** The receipt total found in the text, as a plain decimal, or null. */
    static BigDecimal total(String text) {
        if (text == null) return null;
        Matcher m = TOTAL.matcher(text);
        if (!m.find()) return null;
        return money(m.group(1));
    }

    /** "1 234,50" or "1234.5" as a decimal; null when it is not an amount. */
    static BigDecimal money(String s) {
        if (s == null) return null;
        String clean = s.replace(" ", "").replace("\u00a0", "").replace(',', '.');
        try {
            BigDecimal v = new BigDecimal(clean);
            return v.signum() > 0 ? v : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The first date in the text (dd.MM.yyyy, dd.MM.yy or yyyy-MM-dd), or null. */
    static LocalDate date(String text) {
        if (text == null) return null;
        try {
            Matcher m = DATE_YMD.matcher(text);
            if (m.find()) return LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
            m = DATE_DMY.matcher(text);
            if (m.find()) {
                int year = Integer.parseInt(m.group(3));
                if (year < 100) year += 2000;
                return LocalDate.of(year, Integer.parseInt(m.group(2)), Integer.parseInt(m.group(1)));
            }
        } catch (java.time.DateTimeException e) {
            return null;
        }
        return null;
    }

    /** The first time of day in the text (HH:mm), or null. */
    static LocalTime time(String text) {
        if (text == null) return null;
        Matcher m = TIME.matcher(text);
        return m.find() ? LocalTime.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))) : null;
    }

    /** A 16-digit fiscal drive number written in the text (after "ФН"), or null. */
    static String fiscalDrive(String text) {
        if (text == null) return null;
        Matcher m = FN.matcher(text);
        return m.find() ? m.group(1) : null;
    }
}
