/*
 * Wraps two parsed objects: the applicant's own entries in listinfo and the activity they apply to
 * in activeinfo. Either object stays null if its key is missing. Both nested classes are read-only
 * and are filled only by reflection.
 */
package cn.norvemex.purchase.domain;

import java.util.List;

/**
 * An application to a 义警活动, with the activity it is for.
 */
public class YijingDetailData {
    private Listinfo listinfo;
    private Activeinfo activeinfo;

    public Listinfo getListinfo() {
        return listinfo;
    }

    public Activeinfo getActiveinfo() {
        return activeinfo;
    }

    /**
     * Holds the applicant's strings and the handle_img list, which is returned as it is and may be
     * null.
     */
    public static class Listinfo {
        private String name, id_number, sex, phone, remark;
        private List<String> handle_img;

        public String getName() {
            return name;
        }

        public String getId_number() {
            return id_number;
        }

        public String getSex() {
            return sex;
        }

        public String getPhone() {
            return phone;
        }

        public String getRemark() {
            return remark;
        }

        public List<String> getHandle_img() {
            return handle_img;
        }
    }

    /**
     * Holds the activity's image, name, author, start time and timestatus, all kept as unparsed
     * strings.
     */
    public static class Activeinfo {
        private String img, name, author, start_time, timestatus;

        public String getImg() {
            return img;
        }

        public String getName() {
            return name;
        }

        public String getAuthor() {
            return author;
        }

        public String getStart_time() {
            return start_time;
        }

        public String getTimestatus() {
            return timestatus;
        }
    }
}
