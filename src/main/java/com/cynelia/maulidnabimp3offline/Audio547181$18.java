package com.cynelia.maulidnabimp3offline;

final class Audio547181$18
        implements Runnable {

    final Audio547181 this$0;

    final AudioItem val$item;

    Audio547181$18(final Audio547181 owner, final AudioItem audioItem) {
        this.this$0 = owner;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.stopBlinking();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoShowing = true;
        this$0.showDialog(2);
    }
}
