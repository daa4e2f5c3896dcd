/*
 * Splits an instant into year, month, day, hour and minute, fixed in the GMT+8 zone, and formats
 * them as zero-padded strings. Only year and month are final; day, hour, minute and the calendar
 * stay writable after construction.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class DateTime {
	public final int year;
	public final int month;
	public int day;
	public int hour;
	public int minute;
	public Calendar calendar;
	private DateTime( Date date, String timeZone ) {
		// A null zone name selects the device default zone, but both public constructors pass
		// "GMT+8", so that branch is not reached from them.
		calendar = Calendar.getInstance( timeZone == null ? TimeZone
				.getDefault() : TimeZone.getTimeZone( timeZone ) );
		calendar.setTime( date );
		year = calendar.get( Calendar.YEAR );
		// Calendar.MONTH counts from 0, so one is added to store January as 1 and December as 12.
		month = calendar.get( Calendar.MONTH ) + 1;
		day = calendar.get( Calendar.DATE );
		hour = calendar.get( Calendar.HOUR_OF_DAY );
		minute = calendar.get( Calendar.MINUTE );
	}

	public DateTime( long time ) {
		this( new Date( time ), "GMT+8" );
	}

	public DateTime() {
		this( System.currentTimeMillis() );
	}

	/**
	 * Pads a single digit with a zero, e.g. hour 7 and minute 5 give "07:05".
	 */
	public final String formatTime() {
		String sHour = String.valueOf( hour );
		String sMinute = String.valueOf( minute );
		if ( hour < 10 ) {
			sHour = "0" + sHour;
		}
		if ( minute < 10 ) {
			sMinute = "0" + sMinute;
		}
		return sHour + ":" + sMinute;
	}

	/**
	 * Produces year-MM-dd HH:mm with every field but the year padded to two digits, e.g. month 3,
	 * day 7, hour 9 and minute 30 give "-03-07 09:30" after the year.
	 */
	public final String formatDateTime() {
		StringBuffer reStr = new StringBuffer();
		reStr.append( year ).append( "-" );
		if ( month > 9 ) {
			reStr.append( month ).append( "-" );
		} else {
			reStr.append( "0" ).append( month ).append( "-" );
		}
		if ( day > 9 ) {
			reStr.append( day ).append( " " );
		} else {
			reStr.append( "0" ).append( day ).append( " " );
		}
		if ( hour > 9 ) {
			reStr.append( hour ).append( ":" );
		} else {
			reStr.append( "0" ).append( hour ).append( ":" );
		}
		if ( minute > 9 ) {
			reStr.append( minute );
		} else {
			reStr.append( "0" ).append( minute );
		}
		return reStr.toString();
	}
}
