/*
 * Converts colors between plain HSV (hue in degrees 0–360, saturation and brightness 0–1) and the
 * integer scales of a bridge light state (hue up to 65535, saturation and brightness up to 254).
 * Each single-channel converter clamps its input to the valid range before scaling, so
 * out-of-range input never throws. The array variants apply the three channel converters in the
 * order hue, saturation, brightness and return a new three-element array.
 */
package systems.qualadex.huelight.helper.hue;

public class HueColorHelper {

    //From Hue to Philips Hue
    public static int convertToPhilipsHueHue(float hue) {

        if (hue < 0) hue = 0;
        if (hue > 360) hue = 360;
        // Scales degrees by 182 and truncates: 180 gives 32760, and 360 gives 65520, just under
        // the 65535 top.
        return (int) (hue * 182);
    }

    /**
     * Reads indexes 0, 1 and 2, so a shorter array throws ArrayIndexOutOfBoundsException.
     */
    public static float[] hsvToHueHsv(float[] color) {
        return hsvToHueHsv(color[0], color[1], color[2]);
    }

    //From HSV to Hue HSV (combines the single conversions)
    public static float[] hsvToHueHsv(float hue, float sat, float bri) {
        float calculatedHue = convertToPhilipsHueHue(hue);
        float calculatedSat = convertToPhilipsHueSat(sat);
        float calculatedBri = convertToPhilipsHueBri(bri);
        return new float[]{calculatedHue,calculatedSat,calculatedBri};
    }

    public static int convertToPhilipsHueSat(float sat) {
        if (sat < 0) sat = 0;
        if (sat > 1) sat = 1;
        // Maps 0–1 onto 1–254, so 0 gives 1, 0.5 gives 127 after truncation, and 1 gives 254.
        return (int) (sat*253 + 1);
    }

    public static int convertToPhilipsHueBri(float bri) {
        if (bri < 0) bri = 0;
        if (bri > 1) bri = 1;
        return (int) (bri * 253 + 1);
    }

    //From Philips Hue to Hue
    public static float convertFromPhilipsHueHue(float hue) {
        if (hue < 0) hue = 0;
        if (hue > 65535) hue = 65535;
        // Integer division truncates: 32760 gives 180 degrees.
        int hueResult = (int) (hue/ 182);
        if(hueResult > 360) hueResult = 360;
        return hueResult;
    }

    public static float convertFromPhilipsHueSat(float sat) {
        if (sat < 0) sat = 0;
        if (sat > 254) sat = 254;
        // 127 gives 0.5, and 254 gives exactly 1.
        float satResult = sat / 254;
        if(satResult > 1) satResult = 1;
        return satResult;
    }

    public static float convertFromPhilipsHueBri(float bri) {
        // The floor of 1 means the result is never 0; the smallest result is 1/254, about 0.0039.
        if (bri < 1) bri = 1;
        if (bri > 254) bri = 254;
        float briResult = bri / 254;
        if(briResult > 1) briResult = 1;
        return briResult;
    }

    public static float[] hueHsvToHsv(float[] color) {
        return hueHsvToHsv(color[0], color[1], color[2]);
    }

    //From Hue HSV to HSV (combines the single conversions)
    public static float[] hueHsvToHsv(float hue, float sat, float bri) {
        float calculatedHue = convertFromPhilipsHueHue(hue);
        float calculatedSat = convertFromPhilipsHueSat(sat);
        float calculatedBri = convertFromPhilipsHueBri(bri);
        return new float[]{calculatedHue,calculatedSat,calculatedBri};
    }


}
