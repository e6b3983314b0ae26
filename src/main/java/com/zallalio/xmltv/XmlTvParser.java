package com.zallalio.xmltv;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

// SKELETON: to be completed.
public class XmlTvParser {
    public static class TvListing {
        public List<XmlTvChannel> channels = new ArrayList<>();
        public List<XmlTvProgram> programs = new ArrayList<>();
    }

    public static class XmlTvChannel implements Comparable<XmlTvChannel> {
        public final String id;
        public final String displayName;

        public XmlTvChannel(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }

        @Override
        public int compareTo(XmlTvChannel other) {
            return 0;
        }
    }

    public static class XmlTvProgram implements Serializable {
        public String channelId;
        public String title;
        public String description = "";
        public String[] category = new String[0];
        public Calendar startTime;
        public Calendar endTime;
    }
}
