package cn.norvemex.purchase.domain;

/**
 * The signed-in user; SharedPreference keeps each field under its JSON name.
 */
public class LoginData {
    private String userToken, level, nickname, avatar_url, mobile, station_id, room_id, room_name;

    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public String getLevel() {
        return level;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatar_url() {
        return avatar_url;
    }
}
