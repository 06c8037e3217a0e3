/*
 * Holds a section's descriptive fields as public mutable fields with a few accessors. Section
 * replaces its whole SectionMeta with the meta of each fetched page that carries one. Values set
 * on the old object are then lost, apart from remoteid, which is carried over when the new meta
 * lacks it.
 */
package flipboard.service;

import flipboard.model.FeedSectionLink;

/**
 * A section's table-of-contents data, as the content API sends it in SectionFeed.meta.
 */
public class SectionMeta {
    /**
     * Section.isSameAs compares sections by this id.
     */
    public String remoteid;
    public String title;
    public String feedType;
    public String service;
    public String imageUrl;
    public String userid;
    public String authorDisplayName;
    public String partnerId;
    public String magazineTarget;
    public String boardId;
    public boolean magazineContributorsCanInviteOthers;
    public boolean numbered;
    public boolean blockingAuthor;
    public boolean isPrivate;
    /**
     * Starts as true in a meta built by the constructor, so Section.limitsPagination reports true
     * until the section takes a fetched meta.
     */
    public boolean limitsPagination = true;
    public FeedSectionLink profileSectionLink;

    public String getRemoteid() {
        return remoteid;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getUserid() {
        return userid;
    }

    public void setBlockingAuthor(boolean blockingAuthor) {
        this.blockingAuthor = blockingAuthor;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public FeedSectionLink getProfileSectionLink() {
        return profileSectionLink;
    }

    public String getMagazineTarget() {
        return magazineTarget;
    }

    public boolean getMagazineContributorsCanInviteOthers() {
        return magazineContributorsCanInviteOthers;
    }
}
