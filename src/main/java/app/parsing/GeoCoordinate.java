package app.parsing;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * An immutable object representing a geographical coordinate as a latitude/longitude pair expressed as <code>double</code> primitives.
 * <p>
 * To construct a <code>GeoCoordinate</code> from EXIF's rational format, use the static method
 * {@link #fromDms(Rational,Rational,Rational,boolean)}.
 *
 */
public final class GeoCoordinate {

    /**
     * Returns an array of {degrees, minutes, seconds} for the given double representation of degrees.
     * The degrees part keeps the sign of the input; minutes and seconds are taken from its absolute value.
     *
     * @param degrees
     */
    public static double[] toDegreesMinutesSeconds(double degrees)
    {
        // Example: -33.5 gives {-33, 30, 0}. For inputs between -1 and 0, (int) yields 0 and the
        // sign is lost: -0.5 gives {0, 30, 0}.
        double minutePart = Math.abs((degrees % 1) * 60f);
        double secondPart = (minutePart % 1) * 60f;
        return new double[] {(int) degrees, (int) minutePart, secondPart};
    }

    /**
     * Returns a formatted pretty string of the given geo co-ordinate.  Will in the form 139° 41' 32".
     *
     * @param degrees
     */
    public static String format(double degrees)
    {
        double[] dms = toDegreesMinutesSeconds(degrees);
        NumberFormat decFormat = new DecimalFormat("0.##");
        // Each part is rounded to at most two decimals using the default locale, so the decimal
        // separator may be a comma. Example: 139.6923 gives 139° 41' 32.28".
        return String.format("%s° %s' %s\"", decFormat.format(dms[0]), decFormat.format(dms[1]), decFormat.format(dms[2]));
    }

    /**
     * Constructs a geographical co-ordinate expressed in decimal degrees.
     * <p>
     * Note that negative values represent south (latitude) or west (longitude), while positive values represent north or east.
     *
     * @param latitude  Degrees of latitude, ranging from -90° (south) to 90° (north).  Negative values represent south, and
     *                  positive values represent North.
     * @param longitude Degrees of longitude, ranging from -180° (west) to 180° (east).  Negative values represent west.
     */
    public GeoCoordinate(double latitude, double longitude)
    {
        // No range check is made. Values outside ±90 and ±180 are kept as given.
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public final double latitude;
    public final double longitude;

    @SuppressWarnings("unused")
    public double getLatitude()
    {
        return latitude;
    }

    @SuppressWarnings("unused")
    public double getLongitude()
    {
        return longitude;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        //noinspection SimplifiableIfStatement
        if (o == null || getClass() != o.getClass())
            return false;

        GeoCoordinate that = (GeoCoordinate)o;

        // Double.compare treats NaN as equal to NaN, and 0.0 as different from -0.0.
        if (Double.compare(that.latitude, latitude) != 0)
            return false;

        return Double.compare(that.longitude, longitude) == 0;
    }

    @Override
    public int hashCode()
    {
        // -0.0 == +0.0 is true, so both zeros hash to 0. This is consistent with equals, since
        // unequal objects may share a hash.
        long temp = latitude != +0.0d ? Double.doubleToLongBits(latitude) : 0L;
        int result = (int) (temp ^ (temp >>> 32));
        temp = longitude != +0.0d ? Double.doubleToLongBits(longitude) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    /**
     * Returns a concise representation of this GeoCoordinate in co-ordinate pair format.  Eg. 37.234332396169746, -115.80813197792834
     */
    @Override
    public String toString()
    {
        // some examples:
        // 37.234332396169746, -115.80813197792834
        // -20.227655212006036, -70.10935316792036

        return latitude + ", " + longitude;
    }

    /**
     * Creates a GeoCoordinate from a set of EXIF-style <code>Rational</code> values.
     *
     * @param degrees The degrees component of the geographic position.  This has the
     *                same value as {@link Rational#doubleValue()} would return for the
     *                argument.
     * @param minutes The minutes component of the geographic position.  This has the
     *                same value as {@link Rational#doubleValue()} would return for the
     *                argument.  This is divided by 60.
     * @param seconds The seconds component of the geographic position.  This has the
     *                same value as {@link Rational#doubleValue()} would return for the
     *                argument.  This is divided by 3600.
     * @param isNegative This makes the position negative.  It negates the result of
     *                the three arguments summed.  Usually this represents a position
     *                being WEST or SOUTH of the prime meridian, or the South pole.
     * @return A Double object representing the decimal format latitude or longitude
     *         represented by the rational numbers, or null if their sum is not a number.
     */
    public static Double fromDms(Rational degrees, Rational minutes, Rational seconds, boolean isNegative)
    {
        // Only the degrees part is made absolute, and the sign comes solely from isNegative.
        // Example: 37, 14 and 3.6 give 37 + 0.2333 + 0.001 = 37.2343, or -37.2343 when negative.
        double dpart = Math.abs(degrees.doubleValue());
        double mpart = minutes.doubleValue() / 60;
        double spart = seconds.doubleValue() / 3600;

        double sum = dpart + mpart + spart;

        // A NaN in any part makes the sum NaN. Infinite values are not caught here.
        if (Double.isNaN(sum))
            return null;

        return isNegative ? sum * -1 : sum;
    }
}
