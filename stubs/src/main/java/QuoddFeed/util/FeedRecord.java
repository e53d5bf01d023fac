package QuoddFeed.util;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import QuoddFeed.msg.BlobTable;

/**
 * Stand-in for the feed vendor's client library: the one text record format shared by the tick
 * files, the feed file of the UltraCache stand-in and its wire. One message per line,
 * {@code <Type> <field>=<value> ...}: Type is a QuoddFeed.msg class name, fields are that class's
 * own field names (tkr, protocol, mt, time, rtl, _trdPrc, ...), set by reflection. '%', space, '=',
 * '|', tab and line breaks in a value are written %XX. A time field (time, _time, _xxxTime) is
 * HH:mm:ss.SSS on the trade date, yyyyMMdd-HH:mm:ss.SSS for another day, or epoch ms digits. A
 * BlobTable line is {@code BlobTable query=<name> row=<cell>|<cell>... row=...}. Empty lines and
 * lines starting with '#' hold no record.
 */
public class FeedRecord {

	private static final String MSG_PACKAGE = "QuoddFeed.msg.";
	private static final Pattern FILE_DATE = Pattern.compile("_(\\d{8})(\\.[A-Za-z]+)?$");
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
	private static final DateTimeFormatter TIME_OF_DAY = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");
	private static final DateTimeFormatter FULL_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HH:mm:ss.SSS");

	/** The trade date a tick file's name carries as its _yyyyMMdd suffix, else today. */
	public static LocalDate tradeDate(String fileName) {
		Matcher m = FILE_DATE.matcher(new File(fileName).getName());
		if (m.find()) {
			return LocalDate.parse(m.group(1), DAY);
		}
		return LocalDate.now();
	}

	/** The message (a QuoddFeed.msg object or a BlobTable) one line holds, or null for none. */
	public static Object parse(String line, LocalDate tradeDate) throws Exception {
		String text = line.trim();
		if (text.length() == 0 || text.startsWith("#")) {
			return null;
		}
		String[] tokens = text.split("\\s+");
		if (tokens[0].equals("BlobTable")) {
			return parseBlobTable(tokens);
		}
		Object msg = Class.forName(MSG_PACKAGE + tokens[0]).getDeclaredConstructor().newInstance();
		for (int i = 1; i < tokens.length; i++) {
			int eq = tokens[i].indexOf('=');
			if (eq < 0) {
				throw new IllegalArgumentException("No '=' in " + tokens[i] + ": " + line);
			}
			Field field = findField(msg.getClass(), tokens[i].substring(0, eq));
			setValue(msg, field, unescape(tokens[i].substring(eq + 1)), tradeDate);
		}
		return msg;
	}

	/** The line for a message (a QuoddFeed.msg object or a BlobTable); zero and empty fields are left out. */
	public static String format(Object msg, LocalDate tradeDate) throws Exception {
		StringBuilder sb = new StringBuilder();
		if (msg instanceof BlobTable) {
			BlobTable table = (BlobTable) msg;
			sb.append("BlobTable query=").append(escape(table.query()));
			for (int r = 0; r < table.nRow(); r++) {
				sb.append(" row=");
				for (int c = 0; c < table.nCol(r); c++) {
					if (c > 0) {
						sb.append('|');
					}
					sb.append(escape(table.GetCell(r, c)));
				}
			}
			return sb.toString();
		}
		sb.append(msg.getClass().getSimpleName());
		for (Field field : allFields(msg.getClass())) {
			Object value = field.get(msg);
			String text = formatValue(field, value, tradeDate);
			if (text != null) {
				sb.append(' ').append(field.getName()).append('=').append(escape(text));
			}
		}
		return sb.toString();
	}

	/** A BlobTable line: its query and its rows, cells split on '|' and then unescaped. */
	private static BlobTable parseBlobTable(String[] tokens) {
		BlobTable table = null;
		for (int i = 1; i < tokens.length; i++) {
			if (tokens[i].startsWith("query=")) {
				table = new BlobTable(unescape(tokens[i].substring(6)));
			} else if (tokens[i].startsWith("row=") && table != null) {
				String[] cells = tokens[i].substring(4).split("\\|", -1);
				for (int c = 0; c < cells.length; c++) {
					cells[c] = unescape(cells[c]);
				}
				table.addRow(cells);
			} else {
				throw new IllegalArgumentException("BlobTable needs query= first, then row=: " + tokens[i]);
			}
		}
		if (table == null) {
			throw new IllegalArgumentException("BlobTable without query=");
		}
		return table;
	}

	/** The instance fields of the class and its superclasses, superclass fields first. */
	private static List<Field> allFields(Class<?> type) {
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> c = type; c != Object.class; c = c.getSuperclass()) {
			List<Field> own = new ArrayList<Field>();
			for (Field f : c.getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers())) {
					f.setAccessible(true);
					own.add(f);
				}
			}
			fields.addAll(0, own);
		}
		return fields;
	}

	private static Field findField(Class<?> type, String name) {
		for (Field f : allFields(type)) {
			if (f.getName().equals(name)) {
				return f;
			}
		}
		throw new IllegalArgumentException(type.getSimpleName() + " has no field " + name);
	}

	private static boolean isTime(Field field) {
		String name = field.getName();
		return field.getType() == long.class && (name.equals("time") || name.equals("_time") || name.endsWith("Time"));
	}

	private static void setValue(Object msg, Field field, String text, LocalDate tradeDate) throws Exception {
		Class<?> type = field.getType();
		if (type == String.class) {
			field.set(msg, text);
		} else if (type == char.class) {
			field.setChar(msg, text.isEmpty() ? (char) 0 : text.charAt(0));
		} else if (type == boolean.class) {
			field.setBoolean(msg, text.equals("1") || Boolean.parseBoolean(text));
		} else if (type == int.class) {
			field.setInt(msg, Integer.decode(text));
		} else if (isTime(field)) {
			field.setLong(msg, parseTime(text, tradeDate));
		} else if (type == long.class) {
			field.setLong(msg, Long.parseLong(text));
		} else if (type == double.class) {
			field.setDouble(msg, Double.parseDouble(text));
		} else {
			throw new IllegalArgumentException("Field type " + type + " of " + field.getName());
		}
	}

	/** The text of a field's value, or null when it is zero, empty or unset. */
	private static String formatValue(Field field, Object value, LocalDate tradeDate) {
		if (value == null) {
			return null;
		}
		if (value instanceof Character) {
			char c = (Character) value;
			return c == 0 ? null : String.valueOf(c);
		}
		if (value instanceof Boolean) {
			return ((Boolean) value) ? "true" : null;
		}
		if (value instanceof Number && ((Number) value).doubleValue() == 0) {
			return null;
		}
		if (isTime(field)) {
			return formatTime((Long) value, tradeDate);
		}
		String text = value.toString();
		return text.isEmpty() ? null : text;
	}

	/** Epoch ms of a time value: HH:mm[:ss[.SSS]] on the trade date, yyyyMMdd-HH:mm:ss.SSS, or epoch ms digits. */
	public static long parseTime(String text, LocalDate tradeDate) {
		ZoneId zone = ZoneId.systemDefault();
		if (text.matches("\\d+")) {
			return Long.parseLong(text);
		}
		if (text.length() > 9 && text.charAt(8) == '-') {
			return LocalDateTime.parse(text, FULL_TIME).atZone(zone).toInstant().toEpochMilli();
		}
		return LocalDateTime.of(tradeDate, LocalTime.parse(text)).atZone(zone).toInstant().toEpochMilli();
	}

	/**
	 * HH:mm:ss.SSS when the time lies on the trade date, else yyyyMMdd-HH:mm:ss.SSS; a null trade
	 * date (the wire) always gives the full form.
	 */
	public static String formatTime(long epochMs, LocalDate tradeDate) {
		LocalDateTime t = LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMs), ZoneId.systemDefault());
		if (t.toLocalDate().equals(tradeDate)) {
			return t.format(TIME_OF_DAY);
		}
		return t.format(FULL_TIME);
	}

	public static String escape(String text) {
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (c == '%' || c == ' ' || c == '=' || c == '|' || c == '\t' || c == '\n' || c == '\r') {
				sb.append(String.format("%%%02X", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String unescape(String text) {
		if (text.indexOf('%') < 0) {
			return text;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '%' && i + 2 < text.length()) {
				sb.append((char) Integer.parseInt(text.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
