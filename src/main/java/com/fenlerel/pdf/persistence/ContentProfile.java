/*
 * Holds one stored content profile as public fields and moves it between a database cursor row, an
 * Android Bundle and a copy of another profile. Integer type codes are read back through the
 * enums' fromPersistent, so an unknown code becomes UNKNOWN. saveToBundle writes exactly the keys
 * the Bundle constructor reads, so a profile comes back from a Bundle with the same values. The
 * copy constructor and the crop box setters store new PDFPoint objects built from the points they
 * are given, rather than those points themselves.
 */
package com.fenlerel.pdf.persistence;

import android.database.Cursor;
import android.os.Bundle;

import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.content.ContentConstants.ContentProfileStreamType;
import com.fenlerel.pdf.content.ContentConstants.ContentProfileType;

/**
 * A stored piece of content (a drawn signature): its page box and its content stream.
 */
public class ContentProfile {

    /**
     * These defaults match the Bundle constructor's fallbacks for id, name and user unit.
     */
    public long id = -1;
    public String name = "";
    public ContentProfileType type = ContentProfileType.UNKNOWN;
    public long lastModificationTime;
    public long lastAccessTime;
    public PDFPoint cropBoxLowerLeft = new PDFPoint();
    public PDFPoint cropBoxUpperRight = new PDFPoint();
    public float userUnit = 1;
    public int rotation;
    /**
     * The field default is XML, yet a Bundle without the stream type key reads 0 and so gives
     * UNKNOWN.
     */
    public ContentProfileStreamType contentStreamType = ContentProfileStreamType.XML;
    public String contentStream;

    public ContentProfile() {
    }

    public ContentProfile(ContentProfile p) {
        id = p.id;
        name = p.name;
        type = p.type;
        lastModificationTime = p.lastModificationTime;
        lastAccessTime = p.lastAccessTime;
        // New PDFPoint objects are built from the source's points rather than sharing them;
        // strings and enums are shared, being immutable.
        cropBoxLowerLeft = new PDFPoint(p.cropBoxLowerLeft);
        cropBoxUpperRight = new PDFPoint(p.cropBoxUpperRight);
        userUnit = p.userUnit;
        rotation = p.rotation;
        contentStreamType = p.contentStreamType;
        contentStream = p.contentStream;
    }

    /**
     * A row of PDFPersistenceMgr's content profile queries.
     */
    public ContentProfile(Cursor c) {
        // Each column is looked up by name, so column order in the query does not matter; a
        // missing column makes getColumnIndexOrThrow throw IllegalArgumentException.
        id = c.getLong(c.getColumnIndexOrThrow("_id"));
        name = c.getString(c.getColumnIndexOrThrow("content_profile_name"));
        lastModificationTime = c.getLong(c.getColumnIndexOrThrow("content_profile_last_modification_time"));
        // A type code that matches no enum value, say 7, reads as UNKNOWN.
        type = ContentProfileType.fromPersistent(c.getInt(c.getColumnIndexOrThrow("content_profile_type")));
        cropBoxLowerLeft.set(c.getFloat(c.getColumnIndexOrThrow("content_profile_crop_box_ll_x")),
                c.getFloat(c.getColumnIndexOrThrow("content_profile_crop_box_ll_y")));
        cropBoxUpperRight.set(c.getFloat(c.getColumnIndexOrThrow("content_profile_crop_box_ur_x")),
                c.getFloat(c.getColumnIndexOrThrow("content_profile_crop_box_ur_y")));
        userUnit = c.getFloat(c.getColumnIndexOrThrow("content_profile_user_unit"));
        rotation = c.getInt(c.getColumnIndexOrThrow("content_profile_rotation"));
        contentStreamType = ContentProfileStreamType.fromPersistent(c.getInt(c.getColumnIndexOrThrow("content_profile_stream_type")));
        contentStream = c.getString(c.getColumnIndexOrThrow("content_profile_stream"));
        lastAccessTime = c.getLong(c.getColumnIndexOrThrow("content_profile_last_access_time"));
    }

    /**
     * Missing keys fall back to -1 for id, an empty name, 1 for user unit and 0 elsewhere. A 0
     * type or stream type code maps to UNKNOWN, and a missing stream gives null.
     */
    public ContentProfile(Bundle b) {
        id = b.getLong("CONTENT_PROFILE_ID", -1);
        name = b.getString("CONTENT_PROFILE_NAME", "");
        type = ContentProfileType.fromPersistent(b.getInt("CONTENT_PROFILE_TYPE"));
        lastModificationTime = b.getLong("CONTENT_PROFILE_LAST_MODIFICATION_TIME");
        lastAccessTime = b.getLong("CONTENT_PROFILE_LAST_ACCESS_TIME");
        cropBoxLowerLeft.set(b.getFloat("CONTENT_PROFILE_CROP_BOX_LL_X"), b.getFloat("CONTENT_PROFILE_CROP_BOX_LL_Y"));
        cropBoxUpperRight.set(b.getFloat("CONTENT_PROFILE_CROP_BOX_UR_X"), b.getFloat("CONTENT_PROFILE_CROP_BOX_UR_Y"));
        userUnit = b.getFloat("CONTENT_PROFILE_USER_UNIT", 1);
        rotation = b.getInt("CONTENT_PROFILE_ROTATION");
        contentStreamType = ContentProfileStreamType.fromPersistent(b.getInt("CONTENT_PROFILE_STREAM_TYPE"));
        contentStream = b.getString("CONTENT_PROFILE_STREAM");
    }

    /**
     * Writes every field under the keys the Bundle constructor reads, with the type and stream
     * type stored as their persistent codes.
     */
    public final void saveToBundle(Bundle b) {
        b.putLong("CONTENT_PROFILE_ID", id);
        b.putString("CONTENT_PROFILE_NAME", name);
        b.putInt("CONTENT_PROFILE_TYPE", type.toPersistent());
        b.putLong("CONTENT_PROFILE_LAST_MODIFICATION_TIME", lastModificationTime);
        b.putLong("CONTENT_PROFILE_LAST_ACCESS_TIME", lastAccessTime);
        b.putFloat("CONTENT_PROFILE_CROP_BOX_LL_X", cropBoxLowerLeft.x);
        b.putFloat("CONTENT_PROFILE_CROP_BOX_LL_Y", cropBoxLowerLeft.y);
        b.putFloat("CONTENT_PROFILE_CROP_BOX_UR_X", cropBoxUpperRight.x);
        b.putFloat("CONTENT_PROFILE_CROP_BOX_UR_Y", cropBoxUpperRight.y);
        b.putFloat("CONTENT_PROFILE_USER_UNIT", userUnit);
        b.putInt("CONTENT_PROFILE_ROTATION", rotation);
        b.putInt("CONTENT_PROFILE_STREAM_TYPE", contentStreamType.toPersistent());
        b.putString("CONTENT_PROFILE_STREAM", contentStream);
    }

    /**
     * Stores a new PDFPoint built from p rather than p itself; setCropBoxMax does the same.
     */
    public final void setCropBoxMin(PDFPoint p) {
        cropBoxLowerLeft = new PDFPoint(p);
    }

    public final void setCropBoxMax(PDFPoint p) {
        cropBoxUpperRight = new PDFPoint(p);
    }
}
