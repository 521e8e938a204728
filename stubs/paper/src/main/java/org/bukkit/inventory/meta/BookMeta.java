// Stand-in for the Paper API: org.bukkit.inventory.meta.BookMeta, written from Sentinel's calls.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Meta of a writable or written book: title and pages (numbered from 1). */
public class BookMeta extends ItemMeta {
    private String title;
    private List<String> pages = new ArrayList<>();

    public boolean hasTitle() { return title != null; }
    public String getTitle() { return title; }

    /** @return false (title unchanged) when longer than 32 characters */
    public boolean setTitle(String title) {
        if (title != null && title.length() > 32) return false;
        this.title = title;
        return true;
    }

    public List<String> getPages() { return new ArrayList<>(pages); }
    public void setPages(List<String> pages) { this.pages = new ArrayList<>(pages); }

    @Override
    public BookMeta clone() {
        BookMeta copy = (BookMeta) super.clone();
        copy.pages = new ArrayList<>(pages);
        return copy;
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) return false;
        BookMeta o = (BookMeta) obj;
        return Objects.equals(title, o.title) && pages.equals(o.pages);
    }

    @Override
    public int hashCode() { return Objects.hash(super.hashCode(), title, pages); }
}
