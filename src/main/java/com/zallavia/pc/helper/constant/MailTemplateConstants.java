/*
 * Holds string fragments for building bordered HTML tables in mail bodies: row, cell and header
 * open tags with inline border styles, the matching close tags, table wrapper tags, a spacing
 * entity run and English labels for column headings and weekdays. Callers join an open tag, the
 * cell text and the close tag themselves, so each open fragment needs its own close fragment
 * appended after it.
 */
package com.zallavia.pc.helper.constant;

public final class MailTemplateConstants {

  /**
   * The private constructor keeps the class from being instantiated; only the static constants are
   * used.
   */
  private MailTemplateConstants() {}

  public static final String TR_TAG_SOLID = "<tr align=\"center\" style=\"border: 1px solid black;\">";
  public static final String TR_CLOSE_TAG = "</tr>";
  public static final String TR_TAG_SOLID1 = "<tr style=\"border: 1px solid black;\">";
  /**
   * Same markup as TR_TAG_SOLID apart from a doubled space between attributes, so both render the
   * same centred, bordered row.
   */
  public static final String TR_TAG_SOLID2 = "<tr align=\"center\"  style=\"border: 1px solid black;\">";
  /**
   * The string stops inside the style attribute value, so the caller must append the width (for
   * example a percentage) followed by the closing quote and '>' before the cell text.
   */
  public static final String TD_OPEN_WIDTH_TAG = "<td style=\"border: 1px solid black;width:";
  public static final String TD_OPEN_TAG = "<td style=\"border: 1px solid black;text-align: center;\">";
  public static final String TD_OPEN_TAG1 = "<td style=\"border: 1px solid black;\">";
  /**
   * Holds the same text as TD_OPEN_TAG, so either gives a bordered, centre-aligned cell.
   */
  public static final String TD_OPEN_TAG2 =
      "<td style=\"border: 1px solid black;text-align: center;\">";
  public static final String TD_CLOSE_TAG = "</td>";
  public static final String PRE_OPEN = "<pre class=\"tab\">";
  public static final String TH_STYLE_OPEN_TAG =
      "<th style=\"border: 1px solid black;text-align: left\">";
  public static final String TH_TEXT_OPEN_TAG = "<th style=\"text-align: center;\">";
  /**
   * The colspan variants give a bordered, centred header spanning 2, 3, 4 or 5 columns, for a
   * heading that sits over a group of sub-columns.
   */
  public static final String TH_TEXT_OPEN_TAG_COLUM_SPAN_2 =
      "<th colspan=\"2\" style=\"border: 1px solid black;text-align: center\">";
  public static final String TH_TEXT_OPEN_TAG_COLUM_SPAN_3 =
      "<th colspan=\"3\" style=\"border: 1px solid black;text-align: center\">";
  public static final String TH_TEXT_OPEN_TAG_COLUM_SPAN_4 =
      "<th colspan=\"4\" style=\"border: 1px solid black;text-align: center\">";
  public static final String TH_TEXT_OPEN_TAG_COLUM_SPAN_5 =
      "<th colspan=\"5\" style=\"border: 1px solid black;text-align: center\">";
  public static final String TH_OPEN_TAG = "<th >";
  public static final String TH_CLOSE_TAG = "</th>";
  /**
   * The table takes 75% of the mail body width; its borders come from the row and cell styles, not
   * from this tag.
   */
  public static final String TABLE_OPEN_TAG = "<table class=\"table\" style=\"width:75%\">";
  public static final String TABLE_CLOSE_TAG = "</table>";
  public static final String THEAD_OPEN_TAG = "<thead>";
  public static final String THEAD_CLOSE_TAG = "</thead>";
  public static final String TBODY_OPEN_TAG = "<tbody>";
  public static final String TBODY_CLOSE_TAG = "</tbody>";
  public static final String BR_TAG = "<br>";
  /**
   * Three non-breaking spaces, which HTML does not collapse, so they can indent text inside a
   * cell.
   */
  public static final String NBSP = "&nbsp;&nbsp;&nbsp;";
  public static final String DEVICE_NAME = "Device Name";
  public static final String SATURDAY = "Saturday";
  public static final String SUNDAY = "Sunday";
  public static final String MONDAY = "Monday";
  public static final String TUESDAY = "Tuesday";
  public static final String WEDNESDAY = "Wednesday";
  public static final String THURSDAY = "Thursday";
  public static final String FRIDAY = "Friday";
  public static final String LAST_SUCCESSFUL = "Last Successful";
  public static final String BACKUP = "Backup";
  public static final String DAY = "Day";
  public static final String DATE = "Date";
  public static final String BACKUP_STATUS = "Backup Status";
  public static final String REASON_FOR_FAILURE = "Reason for failure";
  public static final String DAY_WISE_STATUS = "Day Wise Status";
  public static final String DETAILS = "Details";
}
