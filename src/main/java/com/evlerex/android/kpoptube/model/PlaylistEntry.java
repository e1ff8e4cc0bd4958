package com.evlerex.android.kpoptube.model;

/**
 * One video of a list file (.kpl) and of a shared playlist. Gson writes the field names, so they
 * are the file format: the server's video record keys, a thumbnail URL and a note.
 */
public class PlaylistEntry {
    private String no;
    private String vn;
    private String vi;
    private String vtt;
    private String pae;
    private String vt;
    private String vst;
    private String cn;
    private String ci;
    private String ct;
    private String ctu;
    private String th;
    private String nt;

    PlaylistEntry(VideoItem video) {
        this.no = video.getNumber();
        this.vn = video.getArtistName();
        this.vi = video.getVideoId();
        this.vtt = video.getTitle();
        this.pae = video.getPublishedAt();
        this.vt = video.getVideoType();
        this.vst = video.getVideoSubType();
        this.cn = video.getSearchKeyword();
        this.ci = video.getChannelId();
        this.ct = video.getChannelTitle();
        this.ctu = video.getChannelAvatarUrl();
        this.th = video.getThumbnailUrl();
        this.nt = "";
    }

    public VideoItem getVideo() {
        final VideoItem video = new VideoItem(no, vn, vi, vtt, pae, vt, vst, cn, ci, ct, ctu);
        video.thumbnailUrl = th;
        return video;
    }

    public String getVideoId() {
        return vi;
    }

    public void setTitle(String title) {
        this.vtt = title;
    }

    public void setChannel(String channel) {
        this.ct = channel;
    }

    public void setNote(String note) {
        this.nt = note;
    }
}
