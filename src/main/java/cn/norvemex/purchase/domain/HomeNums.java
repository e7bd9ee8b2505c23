/*
 * Holds the home screen's pending counts, received as strings and exposed as ints. Each getter
 * follows the same rule: null or empty gives 0, digits are parsed by Integer.valueOf, and anything
 * else (such as "3.0" or " 5") throws NumberFormatException instead of falling back. Setters store
 * the raw string without checking it.
 */
package cn.norvemex.purchase.domain;

import android.text.TextUtils;

/**
 * 首页外籍登记, 未处理警情,用户,人口信息登记,企业证明,房东证明,小宾馆证明
 */
public class HomeNums {
    //      foreigner 外籍登记待处理数量
//              alarm 未处理警情数量
//    user 用户数量
//    population 内地登记数量包括临时羁押
//    enterprisecert 企业证明数量
//    landlordcert 房东证明数量
//    hotelcert 小宾馆证明数量
//    worker待就业审核
//    tenant 待租住委派
//    stay待暂住委派
//    obligation待居住义务
    private String foreigner, alarm, user, population, enterprisecert, landlordcert, hotelcert,
            worker, tenant, stay, obligation;

    /**
     * For example, "12" returns 12 and null returns 0. The same parsing is repeated in every
     * getter below, so a change to the fallback has to be made in each one.
     */
    public int getForeigner() {
        return TextUtils.isEmpty(foreigner) ? 0 : Integer.valueOf(foreigner);
    }

    public void setForeigner(String foreigner) {
        this.foreigner = foreigner;
    }

    public int getAlarm() {
        return TextUtils.isEmpty(alarm) ? 0 : Integer.valueOf(alarm);
    }

    public void setAlarm(String alarm) {
        this.alarm = alarm;
    }

    public int getUser() {
        return TextUtils.isEmpty(user) ? 0 : Integer.valueOf(user);
    }

    public void setUser(String user) {
        this.user = user;
    }

    public int getPopulation() {
        return TextUtils.isEmpty(population) ? 0 : Integer.valueOf(population);

    }

    public void setPopulation(String population) {
        this.population = population;
    }

    public int getEnterprisecert() {
        return TextUtils.isEmpty(enterprisecert) ? 0 : Integer.valueOf(enterprisecert);

    }

    public void setEnterprisecert(String enterprisecert) {
        this.enterprisecert = enterprisecert;
    }

    public int getLandlordcert() {
        return TextUtils.isEmpty(landlordcert) ? 0 : Integer.valueOf(landlordcert);

    }

    public void setLandlordcert(String landlordcert) {
        this.landlordcert = landlordcert;
    }

    public int getHotelcert() {
        return TextUtils.isEmpty(hotelcert) ? 0 : Integer.valueOf(hotelcert);

    }

    public void setHotelcert(String hotelcert) {
        this.hotelcert = hotelcert;
    }

    public int getWorker() {
        return TextUtils.isEmpty(worker) ? 0 : Integer.valueOf(worker);

    }

    public void setWorker(String worker) {
        this.worker = worker;
    }

    public int getTenant() {
        return TextUtils.isEmpty(tenant) ? 0 : Integer.valueOf(tenant);
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public int getStay() {
        return TextUtils.isEmpty(stay) ? 0 : Integer.valueOf(stay);
    }

    public void setStay(String stay) {
        this.stay = stay;
    }

    /**
     * Parsing happens on each call rather than once in the setter, so a bad value only fails when
     * this count is read.
     */
    public int getObligation() {
        return TextUtils.isEmpty(obligation) ? 0 : Integer.valueOf(obligation);
    }

    public void setObligation(String obligation) {
        this.obligation = obligation;
    }
}
