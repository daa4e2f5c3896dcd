package unnamed;

/**
 * String fields start empty rather than null.
 */
public final class DatedRecord {
  public String tabId = "";
  public int priority = 0;
  public String url = "";
  public String title = "";
  public String rawDate = "";
  public String source = "";
  public boolean opened = false;
  public String displayDate = "";

  /**
   * Expects at least 11 chars with the month at 5-6 and the day at 8-9, as in "2000-01-02 10:30".
   * Non-digits there throw NumberFormatException.
   */
  public final void parseDate(String date) {
    if ((date == null) || (date.length() < 11)) {
      return;
    }
    this.rawDate = date;
    int month = Integer.parseInt(this.rawDate.substring(5, 7));
    int day = Integer.parseInt(this.rawDate.substring(8, 10));
    // Dates before the current day show month and day, the rest show the part after the date;
    // a later month than the current one is of the year before
    this.displayDate = (month != Globals.currentMonth || day < Globals.currentDay ? this.rawDate.substring(5, 10)
        : this.rawDate.substring(11));
  }
}
