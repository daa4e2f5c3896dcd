/*
 * Parses one Set-Cookie header value into a name, value, path, domain, expiry and secure flag, and
 * decides whether the cookie goes with a request to a given host and path. The constructor takes
 * the first ";" piece as name=value and the rest as attributes. A domain attribute is kept only
 * when domainMatches accepts it for the request host, and an expires attribute becomes a GMT Date.
 * matches reuses domainMatches for cookies that carry a leading-dot domain. equals and hashCode
 * both use name, domain and path.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

public final class Cookie
{

    /**
     * Leaves name and value null as well as the fields set here.
     */
    private Cookie()
    {
        domain = null;
        path = null;
        expires = null;
        secure = false;
    }

    /**
     * Returns early, leaving name, path and domain null, when the header has no pieces or its
     * first piece has no "=". A malformed expires attribute makes the whole constructor throw
     * IllegalArgumentException, so no cookie is built.
     */
    public Cookie(String cookieString, String domain)
    {
        this.domain = null;
        path = null;
        expires = null;
        secure = false;
        Vector parts = StringUtil.splitToVector(cookieString, ";");
        if(parts.size() < 1)
            return;

        String cookieHead = (String)parts.elementAt(0);
        int equalsIndex;
        if((equalsIndex = cookieHead.indexOf('=')) == -1)
            return;

        name = cookieHead.substring(0, equalsIndex).trim();
        value = cookieHead.substring(equalsIndex + 1).trim();
        for(int i = 1; i < parts.size(); i++)
        {
            String currentPart = (String)parts.elementAt(i);
            String attributeName;
            String attributeValue;
            if((equalsIndex = currentPart.indexOf('=')) == -1)
            {
                // An attribute with no "=", such as "secure", uses its lowercased text as both
                // name and value.
                attributeName = currentPart.toLowerCase();
                attributeValue = attributeName;
            } else
            {
                attributeName = currentPart.substring(0, equalsIndex).trim().toLowerCase();
                attributeValue = currentPart.substring(equalsIndex + 1).trim();
            }
            if(attributeName.length() == 0)
                continue;
            if(attributeName.equals("path"))
            {
                path = attributeValue;
                continue;
            }
            if(attributeName.equals("domain"))
            {
                // A domain attribute is accepted only if the request host equals it or is a
                // subdomain of it; otherwise the default below applies. It is kept with a leading
                // "." so that matches sends it to the subdomains too.
                if(domainMatches(domain, attributeValue))
                    this.domain = attributeValue.startsWith(".") ? attributeValue : "." + attributeValue;
                continue;
            }
            // Accepted forms, traced: "09 Jun 2021 10:18:14 GMT" has more than three space pieces,
            // so the date is "09-Jun-2021" and the time is "10:18:14"; "09-Jun-2021 10:18:14 GMT"
            // has exactly three, so the first piece is the date. A leading weekday such as "Wed,"
            // shifts the pieces and fails parsing unless stripDayName removed it first.
            if(attributeName.equals("expires"))
            {
                String originalValueString = attributeValue;
                Vector dateParts = StringUtil.splitToVector(attributeValue, " ");
                if(dateParts.size() < 3)
                    throw new IllegalArgumentException("Bad cookie, malformed expiration date " + originalValueString);
                try
                {
                    String datePart;
                    String timePart;
                    if(dateParts.size() > 3)
                    {
                        datePart = (String)dateParts.elementAt(0) + "-" + (String)dateParts.elementAt(1) + "-" + (String)dateParts.elementAt(2);
                        timePart = (String)dateParts.elementAt(3);
                    } else
                    {
                        datePart = (String)dateParts.elementAt(0);
                        timePart = (String)dateParts.elementAt(1);
                    }
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
                    Vector dateFields = StringUtil.splitToVector(datePart, "-");
                    // Date fields are day, month, year in that order; the year is taken literally,
                    // so "21" means year 21.
                    calendar.set(Calendar.YEAR, Integer.parseInt((String)dateFields.elementAt(2)));
                    String monthName = ((String)dateFields.elementAt(1)).toLowerCase();
                    int monthIndex;
                    // The month is found by prefix; an unknown name rejects the cookie.
                    for(monthIndex = 0; monthIndex < MONTHS.length && !MONTHS[monthIndex].startsWith(monthName); monthIndex++);
                    if(monthIndex == MONTHS.length)
                        throw new IllegalArgumentException();
                    calendar.set(Calendar.MONTH, monthIndex);
                    calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt((String)dateFields.elementAt(0)));
                    Vector timeFields = StringUtil.splitToVector(timePart, ":");
                    calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt((String)timeFields.elementAt(0)));
                    calendar.set(Calendar.MINUTE, Integer.parseInt((String)timeFields.elementAt(1)));
                    calendar.set(Calendar.SECOND, Integer.parseInt((String)timeFields.elementAt(2)));
                    // Zeroing milliseconds makes two parses of the same text give equal Dates.
                    calendar.set(Calendar.MILLISECOND, 0);
                    this.expires = calendar.getTime();
                }
                catch(Exception e)
                {
                    throw new IllegalArgumentException("Bad cookie, malformed expiration date " + originalValueString);
                }
            } else
            if(attributeName.equals("secure"))
                secure = true;
        }
        
        // The default "/" is a prefix of every request path, so matches accepts any path.
        if(path == null)
            path = "/";
        // Without a domain attribute the cookie belongs to the request host alone.
        if(this.domain == null)
            this.domain = domain;
    }

    /**
     * Value, expiry and secure play no part. A cookie whose name is null never equals another.
     */
    public final boolean equals(Object obj)
    {
        if(obj instanceof Cookie)
        {
            Cookie other = (Cookie)obj;
            if(other.name != null && other.name.equals(name) && other.domain.equals(domain) && other.path.equals(path))
                return true;
            else
                return false;
        } else
        {
            return false;
        }
    }

    /**
     * Built from the same three fields as equals, joined by ';', so equal cookies hash alike.
     */
    public final int hashCode()
    {
        return (name + ';' + domain + ';' + path).hashCode();
    }

    /**
     * Removes a weekday before a comma. "Wed, 09 Jun 2021 10:18:14 GMT" becomes " 09 Jun 2021
     * 10:18:14 GMT". The day check is case-sensitive. If the text before the comma does not end in
     * a day name, only that text is returned and everything after the comma is dropped. Input
     * without a comma comes back unchanged.
     */
    public static String stripDayName(String input)
    {
        StringBuffer stringBuffer = new StringBuffer();
        int commaIndex;
        if((commaIndex = input.indexOf(",")) >= 0)
        {
            String dayPart = input.substring(0, commaIndex);
            boolean dayStripped = false;
            
            for(int dayIndex = 0; dayIndex < DAYS.length; dayIndex++)
            {
                if(!dayPart.endsWith(DAYS[dayIndex]))
                    continue;
                dayPart = dayPart.substring(0, dayPart.length() - DAYS[dayIndex].length());
                dayStripped = true;
                break;
            }

            stringBuffer.append(dayPart);
            if(dayStripped)
                stringBuffer.append(input.substring(commaIndex + 1));
        } else
        {
            stringBuffer.append(input);
        }
        return stringBuffer.toString();
    }

    /**
     * The path test is a plain prefix test: cookie path "/a" matches "/a/b" and also "/ab".
     */
    public final boolean matches(String domain, String path)
    {
        // A host-only cookie goes to its host alone; one with a domain attribute (leading ".")
        // also to that domain's subdomains, on label boundaries.
        return (this.domain.startsWith(".") ? domainMatches(domain, this.domain) : domain.equalsIgnoreCase(this.domain)) && path.startsWith(this.path);
    }

    /**
     * Host and domain are trimmed and lowercased, any ":port" is cut from the host, and one
     * leading dot is cut from the domain. Example: host "m.shop.test:8080" against ".shop.test"
     * gives "m.shop.test" ending with ".shop.test", so true. "myshop.test" fails the suffix test.
     * A domain with no inner dot, such as "test", matches only a host equal to it.
     */
    private static boolean domainMatches(String host, String cookieDomain)
    {
        if(host == null || cookieDomain == null)
            return false;
        String h = host.trim().toLowerCase();
        int colonIndex = h.indexOf(':');
        if(colonIndex >= 0)
            h = h.substring(0, colonIndex);
        String d = cookieDomain.trim().toLowerCase();
        if(d.startsWith("."))
            d = d.substring(1);
        if(d.length() == 0)
            return false;
        if(h.equals(d))
            return true;
        return d.indexOf('.') > 0 && h.endsWith("." + d);
    }

    /**
     * Gives the "name=value" pair only, without attributes.
     */
    public final String toString()
    {
        return name + "=" + value;
    }

    /**
     * Lowercase because the parsed month name is lowercased; the array index equals the Calendar
     * month constant, January being 0.
     */
    private static final String MONTHS[] = {
        "jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", 
        "sep", "oct", "nov", "dec"
    };
    /**
     * Capitalised; stripDayName compares them case-sensitively.
     */
    private static final String DAYS[] = {
        "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"
    };
    /**
     * Null when the header had no name=value head.
     */
    public String name;
    private String value;
    private String domain;
    private String path;
    /**
     * Null when the header had no expires attribute.
     */
    public Date expires;
    public boolean secure;

}
