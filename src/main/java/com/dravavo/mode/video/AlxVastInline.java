package com.dravavo.mode.video;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The InLine ad of a VAST document as VastDataSource reads it. Every container and list starts
 * empty, so an element missing from the XML leaves an empty list, never a null one.
 */
public class AlxVastInline {
    /** The video types the bid request advertises (AdRequestParams). */
    private static final List<String> SUPPORTED_TYPES =
            Arrays.asList("video/mp4", "video/webm", "video/3gp", "video/3gpp", "video/mkv");

    public String adId;
    public String description;
    public String shortDescription;
    public List<String> impressionUrls = new ArrayList<>();
    /** The Linear's VideoClicks ClickThrough. */
    public String clickUrl;
    public Creatives creatives = new Creatives();

    /** What a Creative holds. */
    public enum AlxCreateAdType {
        LINEAR, COMPANION, NON_LINEAR
    }

    /** The ad's Creatives element. */
    public static class Creatives {
        public List<Creative> creativeList = new ArrayList<>();
    }

    /** One Creative: a Linear, CompanionAds or NonLinearAds, as type says. */
    public static class Creative {
        public AlxCreateAdType type;
        /** Null unless type is LINEAR. */
        public Linear linear;
        public CompanionAds companionAds = new CompanionAds();
        public NonLinearAds nonLinearAds = new NonLinearAds();
    }

    /** A linear (video) creative. */
    public static class Linear {
        /** The Duration text, HH:MM:SS(.mmm). */
        public String duration;
        public MediaFiles mediaFiles = new MediaFiles();
        public VideoClicks videoClicks = new VideoClicks();
        public TrackingEvents trackingEvents = new TrackingEvents();
        public Icons icons = new Icons();
    }

    /** A Linear's MediaFiles element. */
    public static class MediaFiles {
        public List<MediaFile> mediaFileList = new ArrayList<>();
    }

    /** One video file of a Linear. */
    public static class MediaFile {
        /** The MIME type. */
        public String type;
        public int width;
        public int height;
        public String url;

        /** True when its type is one the bid request advertises. */
        public boolean isSupported() {
            return type != null
                    && SUPPORTED_TYPES.contains(type.trim().toLowerCase(Locale.ROOT));
        }
    }

    /**
     * A Linear's click trackers. errorTrackings holds the ad's Error URLs (an InLine or Wrapper
     * child, not a VideoClicks one): every Linear of the ad gets them, as this is where
     * VideoCacheLoader reads them.
     */
    public static class VideoClicks {
        public List<ClickTracking> clickTrackings = new ArrayList<>();
        public List<ErrorTracking> errorTrackings = new ArrayList<>();
    }

    /** A Linear's TrackingEvents element. */
    public static class TrackingEvents {
        public List<Tracking> trackingList = new ArrayList<>();
    }

    /** A Linear's Icons element. */
    public static class Icons {
        public List<Icon> iconList = new ArrayList<>();
    }

    /** A CompanionAds element. */
    public static class CompanionAds {
        public List<Companion> companionList = new ArrayList<>();
    }

    /** A NonLinearAds element. */
    public static class NonLinearAds {
        public List<NonLinear> nonLinearList = new ArrayList<>();
    }

    /** An icon shown over the video. */
    public static class Icon {
        public StaticResource staticResource;
    }

    /** A non-linear (overlay) ad. */
    public static class NonLinear {
        public StaticResource staticResource;
    }

    /** A companion (end card) ad. */
    public static class Companion {
        public StaticResource staticResource;
        public CompanionClickThrough clickThrough;
        /** The first CompanionClickTracking. */
        public CompanionClickTracking clickTracking;
    }

    /** An image resource. */
    public static class StaticResource {
        String url;

        public String getUrl() {
            return url;
        }
    }

    /** Where a click on a companion goes. */
    public static class CompanionClickThrough {
        public String url;
    }

    /** A tracker sent on a click on a companion. */
    public static class CompanionClickTracking {
        public String url;
    }

    /** A tracker sent on a click on the video. */
    public static class ClickTracking {
        public String url;
    }

    /** A tracker sent when the ad fails. */
    public static class ErrorTracking {
        public String url;
    }

    /** A tracker for a playback event; offset is set for "progress" events. */
    public static class Tracking {
        public String event;
        public String url;
        public String offset;
    }
}
