/*
 * Holds one color in two forms at once: Philips-scale integer hue, saturation and brightness, and
 * float HSV values on Android's scale. The three-part setters take one form and fill in the other
 * through HueColorHelper conversions, while the single-value setters change only their own field.
 * getIntColor builds an Android color int from the float values alone.
 */
package systems.qualadex.huelight;

import android.graphics.Color;

import systems.qualadex.huelight.helper.hue.HueColorHelper;

public class HueColor {

    /**
     * Philips-scale values, kept in step with the float fields only by the three-part setters.
     */
    private int philipsHue;
    private int philipsSaturation;
    private int philipsBrightness;
    /**
     * Float HSV values, the only input getIntColor reads.
     */
    private float normalHue;
    private float normalSaturation;
    private float normalBrightness;

    /**
     * Stores the Philips values as given and derives the float values from them, so both forms
     * describe the same color afterwards.
     */
    public HueColor setPhilipsColor(int philipsHue, int philipsSaturation, int philipsBrightness) {
        this.philipsHue = philipsHue;
        this.philipsSaturation = philipsSaturation;
        this.philipsBrightness = philipsBrightness;
        this.normalHue = HueColorHelper.convertFromPhilipsHueHue(philipsHue);
        this.normalSaturation = HueColorHelper.convertFromPhilipsHueSat(philipsSaturation);
        this.normalBrightness = HueColorHelper.convertFromPhilipsHueBri(philipsBrightness);
        return this;
    }

    /**
     * The reverse of setPhilipsColor: the floats are stored as given and the Philips integers are
     * derived from them.
     */
    public HueColor setNormalColor(float normalHue, float normalSaturation, float normalBrightness) {
        this.normalHue = normalHue;
        this.normalSaturation = normalSaturation;
        this.normalBrightness = normalBrightness;
        this.philipsHue = HueColorHelper.convertToPhilipsHueHue(normalHue);
        this.philipsSaturation = HueColorHelper.convertToPhilipsHueSat(normalSaturation);
        this.philipsBrightness = HueColorHelper.convertToPhilipsHueBri(normalBrightness);
        return this;
    }

    /**
     * Setting the normal color from int color.
     * @param colorInt color as an Android color int
     * @return this instance
     */
    public HueColor setNormalColor(int colorInt) {
        // Android writes hue in degrees from 0 to 360 and saturation and value from 0 to 1 into
        // this array; pure red, for example, gives 0, 1, 1.
        float[] hsv = new float[3];
        Color.colorToHSV(colorInt, hsv);
        this.normalHue = hsv[0];
        this.normalSaturation = hsv[1];
        this.normalBrightness = hsv[2];
        this.philipsHue = HueColorHelper.convertToPhilipsHueHue(normalHue);
        this.philipsSaturation = HueColorHelper.convertToPhilipsHueSat(normalSaturation);
        this.philipsBrightness = HueColorHelper.convertToPhilipsHueBri(normalBrightness);
        return this;
    }

    /**
     * Changes only the Philips hue; the float hue and getIntColor keep the old value until a
     * three-part setter runs.
     */
    public HueColor setPhilipsHue(int philipsHue) {
        this.philipsHue = philipsHue;
        return this;
    }

    public HueColor setPhilipsSaturation(int philipsSaturation) {
        this.philipsSaturation = philipsSaturation;
        return this;
    }

    public HueColor setPhilipsBrightness(int philipsBrightness) {
        this.philipsBrightness = philipsBrightness;
        return this;
    }

    /**
     * Changes only the float hue, which getIntColor reads; the Philips hue is not recomputed.
     */
    public HueColor setNormalHue(float normalHue) {
        this.normalHue = normalHue;
        return this;
    }

    public HueColor setNormalSaturation(float normalSaturation) {
        this.normalSaturation = normalSaturation;
        return this;
    }

    public HueColor setNormalBrightness(float normalBrightness) {
        this.normalBrightness = normalBrightness;
        return this;
    }

    public int getPhilipsHue() {
        return philipsHue;
    }

    public int getPhilipsSaturation() {
        return philipsSaturation;
    }

    public int getPhilipsBrightness() {
        return philipsBrightness;
    }

    public float getNormalHue() {
        return normalHue;
    }

    public float getNormalSaturation() {
        return normalSaturation;
    }

    public float getNormalBrightness() {
        return normalBrightness;
    }

    /**
     * Built from the float fields alone, so a change made through a single Philips setter does not
     * show up here.
     */
    public int getIntColor(){
        return Color.HSVToColor(new float[]{normalHue,normalSaturation,normalBrightness});
    }
}
