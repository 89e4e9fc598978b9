//============================================================
// Pagination state for paged lists
//============================================================

public final class PageIndex {
    // [0] unused index, [1] current page, [2] items per page, [3] page count,
    // [4] items on the last page, [5] total items
    private byte[] header;

    /**
     * Values are stored as bytes, so total and page count must each stay under 128. perPage of 0
     * throws.
     */
    public PageIndex(int total, int perPage) {
        computeHeader(total, perPage);
    }

    private void computeHeader(int total, int perPage) {
        this.header = new byte[6];
        this.header[5] = (byte) total;
        byte initPageIndex = 0;
        this.header[0] = initPageIndex;
        this.header[1] = initPageIndex;
        // Rounds up. Example: 10 items at 4 per page gives 3 pages, with 2 on the last page.
        byte maxIndex = (byte) (total / perPage);
        if (total % perPage != 0) {
            maxIndex += 1;
        }
        this.header[3] = maxIndex;
        this.header[2] = (byte) perPage;
        // A full last page holds perPage items. With no items the last page holds 0.
        if (total == 0 || total % perPage != 0) {
            this.header[4] = (byte) (total % perPage);
        } else {
            this.header[4] = this.header[2];
        }
    }

    // Number of items on the current page
    public final byte getCurrentSlot() {
        // The last page may hold fewer items, and with no pages there are none.
        if (this.header[1] == this.header[3] - 1 || this.header[3] == 0) {
            return this.header[4];
        } else {
            return this.header[2];
        }
    }
}
