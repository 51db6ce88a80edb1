/*
 * Holds one watch app customization: a display name, theme and key options, three axis action
 * codes, several hide flags for on-screen fields, and a random id. Both constructors mark the
 * object as not current and draw a fresh id, so the caller must set the current flag itself. The
 * class is Serializable with a fixed serialVersionUID.
 */
package ca.garbenia.musicboss;

import java.io.Serializable;
import java.util.Random;

/**
 * Watch app customization settings
 *
 */
public class Customization implements Serializable {
	/**
	 * Kept fixed so instances serialized earlier can still be read after compatible field changes;
	 * changing it makes those stored objects fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
    private String name;
    /**
     * Random id from 1 to Integer.MAX_VALUE; it is not derived from the name, so two
     * customizations with the same name still get independently drawn ids.
     */
    private Integer id;
    private Boolean useDarkTheme;
    private Boolean revVolSkip;
    private Boolean isCurrentCustomization;

    private Boolean hideArtist;
    private Boolean hideTrack;
    private Boolean hideAlbum;
    private Boolean hideCurrentApp;
    private Boolean hideVolumeBar;
    
    
    /**
     * Axis action codes are stored as given, with no range check; the no-argument constructor sets
     * all three to 0.
     */
    private int yAxisAction;
    private int xAxisAction;
    private int zAxisAction;

    public Customization(String name, Boolean useDarkTheme, Boolean reverseVolSkipKeys, int xAxisAction, int yAxisAction, int zAxisAction, Boolean hideArtist, Boolean hideTrack, Boolean hideAlbum, Boolean hideCurrentApp, Boolean hideVolumeBar) {
        this.name = name;
        this.useDarkTheme = useDarkTheme;
        this.revVolSkip = reverseVolSkipKeys;
        this.isCurrentCustomization = false;
        this.setxAxisAction(xAxisAction);
        this.setyAxisAction(yAxisAction);
        this.setzAxisAction(zAxisAction);
        this.setHideArtist(hideArtist);
        this.setHideTrack(hideTrack);
        this.setHideAlbum(hideAlbum);
        this.setHideCurrentApp(hideCurrentApp);
        this.setHideVolumeBar(hideVolumeBar);
        
        Random r = new Random();
        // nextInt(Integer.MAX_VALUE) returns 0 to Integer.MAX_VALUE - 1, so adding 1 gives 1 to
        // Integer.MAX_VALUE without overflow and never 0.
        this.id = r.nextInt(Integer.MAX_VALUE) + 1;
    }
    
    // called to initialize the current customization so defaults are used
    public Customization(){
        this.name = "Default Watch App";
        this.useDarkTheme = false;
        this.revVolSkip = false;
        this.isCurrentCustomization = false;
        this.setxAxisAction(0);
        this.setyAxisAction(0);
        this.setzAxisAction(0);
        this.setHideArtist(false);
        this.setHideTrack(false);
        this.setHideAlbum(false);
        this.setHideCurrentApp(false);
        this.setHideVolumeBar(false);

        Random r = new Random();
        this.id = r.nextInt(Integer.MAX_VALUE) + 1;
    }

    public void setUseDarkTheme(Boolean useDarkTheme) {
        this.useDarkTheme = useDarkTheme;
    }

    public Boolean getUseDarkTheme() {
        return useDarkTheme;
    }
    
    public void setRevVolSkip(Boolean revVolSkip) {
        this.revVolSkip = revVolSkip;
    }

    public Boolean getRevVolSkip() {
        return revVolSkip;
    }

    /**
     * Accepts null because the field is a Boolean; isCurrentCustomization then returns null, and
     * unboxing that result throws a NullPointerException. The same holds for every Boolean setter
     * here.
     */
    public void setisCurrentCustomization(Boolean value) {
        isCurrentCustomization = value;
    }

    public Boolean isCurrentCustomization() {
        return isCurrentCustomization;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    public Integer getId() {
        return id;
    }
    
    

    public int getyAxisAction() {
        return yAxisAction;
    }

    public void setyAxisAction(int yAxisAction) {
        this.yAxisAction = yAxisAction;
    }

    public int getxAxisAction() {
        return xAxisAction;
    }

    public void setxAxisAction(int xAxisAction) {
        this.xAxisAction = xAxisAction;
    }

    public int getzAxisAction() {
        return zAxisAction;
    }

    public void setzAxisAction(int zAxisAction) {
        this.zAxisAction = zAxisAction;
    }

    public Boolean getHideArtist() {
        return hideArtist;
    }

    public void setHideArtist(Boolean hideArtist) {
        this.hideArtist = hideArtist;
    }

    public Boolean getHideTrack() {
        return hideTrack;
    }

    public void setHideTrack(Boolean hideTrack) {
        this.hideTrack = hideTrack;
    }

    public Boolean getHideAlbum() {
        return hideAlbum;
    }

    public void setHideAlbum(Boolean hideAlbum) {
        this.hideAlbum = hideAlbum;
    }

    public Boolean getHideCurrentApp() {
        return hideCurrentApp;
    }

    public void setHideCurrentApp(Boolean hideCurrentApp) {
        this.hideCurrentApp = hideCurrentApp;
    }

    public Boolean getHideVolumeBar() {
        return hideVolumeBar;
    }

    public void setHideVolumeBar(Boolean hideVolumeBar) {
        this.hideVolumeBar = hideVolumeBar;
    }
}
