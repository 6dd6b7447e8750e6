package com.syvavex.data;

/**
 * One internet radio station, as read from radios.json or made from a custom URL. Text fields are
 * never null: missing values are "".
 */
public class RadioStation {
    /**
     * Every field is final and set once, in the constructor's parameter order. An instance never
     * changes after it is built.
     */
    public final String uuid, name, url, country, countrycode, language, tags, codec;
    public final int bitrate, votes;

    public RadioStation(String uuid, String name, String url, String country, String countrycode,
                        String language, String tags, String codec, int bitrate, int votes) {
        this.uuid = uuid; this.name = name; this.url = url; this.country = country;
        this.countrycode = countrycode; this.language = language; this.tags = tags;
        this.codec = codec; this.bitrate = bitrate; this.votes = votes;
    }
}
