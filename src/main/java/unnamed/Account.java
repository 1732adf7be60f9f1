package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A point in time together with the time zone it is shown in.
 */
public final class Account extends Date {
    private final TimeZone timeZone;

    public Account() {
        this(System.currentTimeMillis());
    }

    public Account(long time) {
        this(time, TimeZone.getDefault());
    }

    public Account(long time, TimeZone timeZone) {
        super(time);
        this.timeZone = timeZone;
    }

    public final TimeZone getTimeZone() {
        return timeZone;
    }

    /**
     * The server's yyyyMMddHHmmss, in the default time zone.
     */
    public static Account parseDate(String text) throws DataFormatException {
        Calendar c = toCalendar(text, "yyyyMMddHHmmss", new int[] {0, 4, 4, 6, 6, 8, 8, 10, 10, 12, 12, 14});
        return new Account(c.getTime().getTime());
    }

    /**
     * A date field's dd.MM.yyyy, at midnight.
     */
    public static Calendar parseCalendar(String text) throws DataFormatException {
        if (text == null || text.length() != 10 || text.charAt(2) != '.' || text.charAt(5) != '.') {
            throw new DataFormatException("Неверный формат даты " + text + ", нужен дд.мм.гггг");
        }
        return toCalendar(text, "dd.MM.yyyy", new int[] {6, 10, 3, 5, 0, 2, 0, 0, 0, 0, 0, 0});
    }

    /**
     * Reads year, month, day, hour, minute and second from the given ranges of the text (an empty
     * range gives 0) and refuses a value that the calendar would roll over, such as 31.02.
     */
    private static Calendar toCalendar(String text, String format, int[] ranges) throws DataFormatException {
        int[] fields = new int[] {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
        int[] values = new int[6];
        try {
            if (text.length() != format.length()) {
                throw new NumberFormatException();
            }
            for (int i = 0; i < 6; i++) {
                String part = text.substring(ranges[2 * i], ranges[2 * i + 1]);
                for (int j = 0; j < part.length(); j++) {
                    if (part.charAt(j) < '0' || part.charAt(j) > '9') {
                        throw new NumberFormatException();
                    }
                }
                values[i] = part.length() == 0 ? 0 : Integer.parseInt(part);
            }
        } catch (NumberFormatException e) {
            throw new DataFormatException("Неверный формат даты " + text + ", нужен " + format);
        }
        values[1]--;
        Calendar c = Calendar.getInstance();
        for (int i = 0; i < 6; i++) {
            c.set(fields[i], values[i]);
        }
        c.set(Calendar.MILLISECOND, 0);
        c.setTime(c.getTime());
        for (int i = 0; i < 6; i++) {
            if (c.get(fields[i]) != values[i]) {
                throw new DataFormatException("Неверная дата " + text);
            }
        }
        return c;
    }
}
