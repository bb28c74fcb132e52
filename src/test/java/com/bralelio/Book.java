/*
 * A mapped entity the tests save and load. getMapping pairs each Java field with its property,
 * putting the id under _id, the metadata under _kmd and the Location under _geoloc. Each field is
 * reached through its public getter and setter, as MappedEntity requires.
 */
package com.bralelio;

import android.location.Location;

import com.bralelio.persistence.mapping.MappedEntity;
import com.bralelio.persistence.mapping.MappedField;

import java.util.Arrays;
import java.util.List;

/** A mapped class of the tests' own; its pages are a primitive. */
public class Book implements MappedEntity {
    private String id;
    private String title;
    /**
     * A primitive, so a Book whose pages were never set reads 0, not null.
     */
    private int pages;
    private BralelioMetadata meta;
    private Location place;

    /**
     * The public no-argument constructor that MappedEntity requires; the tests also pass new
     * Book() to load and findBy.
     */
    public Book() {
    }

    public Book(String title, int pages) {
        this.title = title;
        this.pages = pages;
    }

    @Override
    public List<MappedField> getMapping() {
        return Arrays.asList(new MappedField("id", "_id"), new MappedField("title", "title"),
                new MappedField("pages", "pages"), new MappedField("meta", "_kmd"),
                new MappedField("place", "_geoloc"));
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public int getPages() { return pages; }
    public void setPages(int pages) { this.pages = pages; }
    public BralelioMetadata getMeta() { return meta; }
    public void setMeta(BralelioMetadata meta) { this.meta = meta; }
    public Location getPlace() { return place; }
    public void setPlace(Location place) { this.place = place; }
}
