package cn.norvemex.purchase.domain;

/**
 * An {id, name} pair shown in the pickers as "name+id".
 */
public class NameIdData {
    private String id, name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSelStr() {
        return name + "+" + id;
    }
}
