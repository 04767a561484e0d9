package kd.tmc.fcs.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 支付准入工具
 */
public class PayAccessHelper {

    private static final String LINK_SUFFIX = "_lk";

    /**
     * The access records of the bills, grouped by destination bill id (left) and by destination row id (right).
     */
    public static Pair<Map<Long, List<DynamicObject>>, Map<Long, List<DynamicObject>>> getPayAccessRecordByDestBills(DynamicObject[] bills) {
        Set<Object> idSet = Arrays.stream(bills).map(DynamicObject::getPkValue).collect(Collectors.toSet());
        List<DynamicObject> records = Arrays.asList(TmcDataServiceHelper.load("fcs_payaccess_record",
                "id,destbillpkid,destbillid", new QFilter("destbillpkid", "in", idSet).toArray()));
        return Pair.of(records.stream().collect(Collectors.groupingBy(r -> r.getLong("destbillpkid"))),
                records.stream().collect(Collectors.groupingBy(r -> r.getLong("destbillid"))));
    }

    /**
     * True when an enabled duplicate-control setting controls the whole flow.
     */
    public static boolean isFullNodeCtrl() {
        QFilter qFilter = new QFilter("enable", "=", "1").and("fullnodectrl", "=", "1");
        return TmcDataServiceHelper.exists("fcs_checkctrl", qFilter.toArray());
    }

    /**
     * The bill's conversion links: isBotp is true when a link row names a source bill. lkinfo holds
     * srcEntityNumber (from the enabled pay access setting pushed by conversion), entryName (the
     * entry whose rows hold link rows) and, by link collection name such as billhead_lk or
     * entryentity_lk, its link rows.
     */
    public static Map<String, Object> getBotpInfo(DynamicObject bill) {
        Map<String, Object> linkInfo = new HashMap<>(16);
        boolean isBotp = addLinks(bill, "billhead" + LINK_SUFFIX, linkInfo);
        for (String prop : bill.getDynamicObjectType().getProperties().keySet()) {
            if (prop.endsWith(LINK_SUFFIX) || !(bill.get(prop) instanceof DynamicObjectCollection)) {
                continue;
            }
            for (DynamicObject entryRow : bill.getDynamicObjectCollection(prop)) {
                if (addLinks(entryRow, prop + LINK_SUFFIX, linkInfo)) {
                    isBotp = true;
                    linkInfo.put("entryName", prop);
                }
            }
        }
        if (isBotp) {
            QFilter filter = new QFilter("destentity.number", "=", bill.getDynamicObjectType().getName());
            filter.and("enable", "=", "1");
            filter.and("isbotpadd", "=", "1");
            DynamicObject payAccess = TmcDataServiceHelper.loadSingleFromCache("fcs_payaccess", filter.toArray());
            if (payAccess != null) {
                linkInfo.put("srcEntityNumber", payAccess.getDynamicObject("srcentity").getString("number"));
            }
        }
        Map<String, Object> botpInfo = new HashMap<>(4);
        botpInfo.put("isBotp", isBotp);
        botpInfo.put("lkinfo", linkInfo);
        return botpInfo;
    }

    /**
     * Adds the holder's rows of the link collection to the link info; true when one names a source bill.
     */
    private static boolean addLinks(DynamicObject holder, String linkProp, Map<String, Object> linkInfo) {
        if (!(holder.get(linkProp) instanceof DynamicObjectCollection)) {
            return false;
        }
        DynamicObjectCollection links = holder.getDynamicObjectCollection(linkProp);
        ((List<DynamicObject>) linkInfo.computeIfAbsent(linkProp, p -> new ArrayList<DynamicObject>())).addAll(links);
        return links.stream().anyMatch(link -> link.getLong(linkProp + "_sbillid") != 0);
    }
}
