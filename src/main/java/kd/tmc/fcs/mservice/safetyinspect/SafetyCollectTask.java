/*
 * Scheduled job that turns today's safety-inspection check results into inspection bills for
 * tenants outside a whitelist. It reads distinct tenant and result pairs from the data-check
 * result table and builds two display-name maps from pay-access configurations. For each
 * non-whitelisted tenant it creates a bill whose header and three entry collections are filled by
 * parsing the result text in setAll. Bills whose tenant and business date already exist are
 * skipped, duplicates within the run collapse to the first, and the rest are saved in one batch.
 * setAll reads the maps, so they are rebuilt in execute before any row is parsed.
 */
package kd.tmc.fcs.mservice.safetyinspect;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.enums.PayAccessBlackEnum;

import org.apache.commons.lang.math.RandomUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 定时任务
 */
public class SafetyCollectTask extends AbstractTask {
    private static final String SQL =
            "SELECT distinct ftenantname as tenant,"
                    + "fcheckresult as result FROM t_ai_datacheck_result "
            + "WHERE fdatachecktaskno = 'fcs_safetyinspect_check'";

    /**
     * Source entity number to the left-hand part of each pay-access name split at ' -> ', or
     * notfound when the name has no separator; setAll reads only the first element.
     */
    private Map<String,List<String>> srcentityDisplayName = new HashMap<>(16);

    /**
     * Destination entity number to the right-hand part of the same split, with the same notfound
     * marker.
     */
    private Map<String,List<String>> destentityDisplayName = new HashMap<>(16);


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        StringBuilder sqlStr = new StringBuilder(SQL);
        // Only rows created since the start of today, formatted as yyyy-MM-dd, are read, so each
        // run collects the current day's results.
        sqlStr.append(" and fcreatetime >= ").append("'")
                .append(DateUtils.formatString(new Date(),"yyyy-MM-dd")).append("'");
        DataSet dataSet = DB.queryDataSet("SafetyCollectTask",DBRoute.of("fi"), sqlStr.toString(), new Object[0]);
        List<String> tenants = TmcDataServiceHelper.loadFromCache("fcs_tenantwhite", "tenant",
                null).values().stream().map(w -> w.getString("tenant")).collect(Collectors.toList());
        Iterator<Row> iterator = dataSet.iterator();
        List<DynamicObject> datas = new ArrayList<>(10);

        DynamicObjectCollection payaccess = QueryServiceHelper.query("fcs_payaccess",
                "srcentity,destentity,name", null);
        // Example: a config named 'A -> B' with srcentity X and destentity Y adds A to X's list
        // here and B to Y's list below; a name without ' -> ' adds notfound to both. An entity
        // used by several configs keeps all names in query order.
        srcentityDisplayName =
                payaccess.stream().collect(Collectors.groupingBy(s -> s.getString("srcentity"),
                Collectors.mapping(n -> n.getString("name").contains(" -> ") ?
                                n.getString("name").split(" -> ")[0] : "notfound"
                        , Collectors.toList())));

        destentityDisplayName =
                payaccess.stream().collect(Collectors.groupingBy(s -> s.getString("destentity"),
                Collectors.mapping(n -> n.getString("name").contains(" -> ") ?
                                n.getString("name").split(" -> ")[1] : "notfound"
                        , Collectors.toList())));

        while (iterator.hasNext()) {
            Row row = iterator.next();
            String tenant = row.getString("tenant");
            //过滤权限白名单内的租户
            if (tenants.stream().filter(tenant::matches).collect(Collectors.toList()).isEmpty()) {
                String result = row.getString("result");
                String number = "SC-".concat(String.valueOf(RandomUtils.nextInt()));
                DynamicObject data = BusinessDataServiceHelper.newDynamicObject("fcs_safetyinspect");
                data.set("tenantname",tenant);
                data.set("billno",number);
                data.set("billstatus", BillStatusEnum.SAVE.getValue());
                // setAll may overwrite tenantname with the value parsed from the result text.
                setAll(data,result);
                // customer combines the parsed tenant name with the parsed customer, e.g. abc and
                // xyz give abc(xyz); tenantname is then reset to the query's tenant so the
                // duplicate check and save use it.
                data.set("customer",data.getString("tenantname") + "("
                        + data.getString("customer") + ")");
                data.set("tenantname",tenant);
                QFilter filter = new QFilter("tenantname", "=",data.getString("tenantname"));
                filter.and(new QFilter("bizdate", "=",data.getDate("bizdate")));
                boolean exists = QueryServiceHelper.exists("fcs_safetyinspect", filter.toArray());
                if(exists){
                    continue;
                }
                datas.add(data);
            }
        }
        dataSet.close();
        // Rows of this run sharing tenant and business date, such as one tenant with two distinct
        // results, are reduced to the first of each group before the batch save.
        datas = datas.stream().collect(Collectors.groupingBy(s -> Pair.of(s.getString("tenantname"),
                s.getDate("bizdate")), Collectors.toList())).values().stream()
                .map(c -> c.get(0)).collect(Collectors.toList());
        SaveServiceHelper.save(datas.toArray(new DynamicObject[]{}));
    }

    /**
     * Parses the check result text into the bill, and sets nothing unless the text contains
     * customer. The text is split at ', {', so the first block holds header key=value pairs. Each
     * later block is one entry row whose field count picks its collection: 2 fields for source
     * usage, 4 for repeat counts, 5 for blacklist coverage. A block is used only when its last
     * field holds a closing brace.
     */
    private void setAll(DynamicObject data,String result){
        if (result.contains("customer")){
            String[] blocks = result.split(", \\{");
            // Braces are stripped so the first and last header cells parse cleanly; each cell
            // splits at = into key and value, e.g. repeatCount=3 sets repeatcount to 3.
            String[] headerCells = blocks[0].replace("{","").replace("}","").split(", ");
            //检查结果基础信息赋值
            for (String cell : headerCells) {
                //解析Customer
                if (EmptyUtil.isNoEmpty(cell)){
                    String[] keyValue = cell.split("=");
                    switch (keyValue[0]){
                        case "tenantname":data.
                                set("tenantname",keyValue[1].replace("'",""));break;
                        case "customer":data.
                                set("customer", keyValue[1].replace("'",""));break;
                        case "bizDate":data.
                                set("bizdate",DateUtils.stringToDate(keyValue[1],"yyyy-MM-dd"));break;
                        case "isFirststat":data.
                                set("isfirststat",keyValue[1]);break;
                        case "repeatCount":data.
                                set("repeatcount",Integer.parseInt(keyValue[1]));break;
                        case "excessCount":data.
                                set("excesscount",Integer.parseInt(keyValue[1]));break;
                        case "suspectCount":data.
                                set("suspectcount",Integer.parseInt(keyValue[1]));break;
                        case "flowingCount":data.
                                set("flowingcount",Integer.parseInt(keyValue[1]));break;
                        case "logCount":data.
                                set("logcount",Integer.parseInt(keyValue[1]));break;
                        default:break;
                    }
                }
            }
            //检查结果数据分录赋值
            DynamicObjectCollection entrys = data.getDynamicObjectCollection("useentry");
            DynamicObjectCollection repeatEntrys = data.getDynamicObjectCollection("repeatentry");
            DynamicObjectCollection srcUseEntry = data.getDynamicObjectCollection("srcuseentry");
            for (int i = 1; i < blocks.length; i++) {
                // The split consumed each block's opening brace, so fields start with data;
                // replace on the last field drops every closing brace, including any that closes
                // the whole result.
                String[] fields = blocks[i].split(", ");
                //解析各租户占用情况
                if (fields.length == 2 && fields[1].contains("}")){
                    DynamicObject row = srcUseEntry.addNew();
                    row.set("su_srcbillentity",fields[0]);
                    if ("customsign".equals(fields[0])){
                        row.set("su_billname",ResManager
                                .loadKDString("外部系统","SafetyCollectTask_0"
                                        ,"tmc-fcs-mservice"));
                    } else {
                        MainEntityType dataEntityType = null;
                        try {
                            // A lookup that throws marks the entity as a custom-developed bill;
                            // continue skips the naming and the count assignment below, so the
                            // count is set here instead.
                            dataEntityType = MetadataServiceHelper.getDataEntityType(fields[0]);
                        } catch (Exception e){
                            row.set("su_billname",ResManager
                                    .loadKDString("现场二开单据","SafetyCollectTask_1"
                                            ,"tmc-fcs-mservice"));
                            row.set("su_checkcount",Integer.parseInt(fields[1].replace("}","")));
                            continue;
                        }
                        if (dataEntityType != null){
                            // Display name prefers the first configured name for this source
                            // entity and falls back to the metadata display name when that name is
                            // missing or notfound.
                            List<String> names = srcentityDisplayName.get(fields[0]);
                            String displayName;
                            if (EmptyUtil.isNoEmpty(names)){
                                displayName = names.get(0);
                                if ("notfound".equals(displayName)){
                                    displayName = dataEntityType.getDisplayName().getLocaleValue();
                                }
                            } else {
                                displayName = dataEntityType.getDisplayName().getLocaleValue();
                            }
                            row.set("su_billname",displayName);
                        }
                    }
                    row.set("su_checkcount",Integer.parseInt(fields[1].replace("}","")));
                    continue;
                }
                //解析验证重复次数
                if (fields.length == 4 && fields[3].contains("}")){
                    DynamicObject row = repeatEntrys.addNew();
                    row.set("srcbillentity",fields[0]);
                    row.set("destbillentity",fields[1]);
                    MainEntityType srcDataEntityType = null;
                    try {
                        srcDataEntityType = MetadataServiceHelper.getDataEntityType(fields[0]);
                    } catch (Exception e){
                        row.set("srcbillentityname",ResManager.loadKDString("现场二开单据"
                                ,"SafetyCollectTask_1","tmc-fcs-mservice"));
                        row.set("srcappname",ResManager.loadKDString("现场二开单据"
                                ,"SafetyCollectTask_1","tmc-fcs-mservice"));
                    }
                    if (srcDataEntityType != null){
                        List<String> names = srcentityDisplayName.get(fields[0]);
                        String displayName;
                        if (EmptyUtil.isNoEmpty(names)){
                            displayName = names.get(0);
                            if ("notfound".equals(displayName)){
                                displayName = srcDataEntityType.getDisplayName().getLocaleValue();
                            }
                        } else {
                            displayName = srcDataEntityType.getDisplayName().getLocaleValue();
                        }
                        row.set("srcbillentityname",displayName);
                        row.set("srcappname",AppMetadataCache.getAppInfo(srcDataEntityType
                                .getAppId()).getName());
                        row.set("srcappid",srcDataEntityType.getAppId());
                    } else if (srcentityDisplayName.containsKey(fields[0])){
                        row.set("srcbillentityname",ResManager.loadKDString("外部系统"
                                ,"SafetyCollectTask_0","tmc-fcs-mservice"));
                        row.set("srcappname",ResManager.loadKDString("外部系统"
                                ,"SafetyCollectTask_0","tmc-fcs-mservice"));
                    }
                    MainEntityType destDataEntityType = null;
                    try {
                        destDataEntityType = MetadataServiceHelper.getDataEntityType(fields[1]);
                    } catch (Exception e){
                        row.set("destbillentityname",ResManager.loadKDString("现场二开单据"
                                ,"SafetyCollectTask_1","tmc-fcs-mservice"));
                    }
                    // Destination name follows the same preference, using the destination map.
                    if (destDataEntityType != null){
                        List<String> names = destentityDisplayName.get(fields[1]);
                        String displayName;
                        if (EmptyUtil.isNoEmpty(names)){
                            displayName = names.get(0);
                            if ("notfound".equals(displayName)){
                                displayName = destDataEntityType.getDisplayName().getLocaleValue();
                            }
                        } else {
                            displayName = destDataEntityType.getDisplayName().getLocaleValue();
                        }
                        row.set("destbillentityname",displayName);
                    }
                    row.set("pushtype",fields[2]);
                    row.set("count",Integer.parseInt(fields[3].replace("}","")));
                    continue;
                }
                //黑户记录分录呈现
                if (fields.length == 5 && fields[4].contains("}")){
                    //分录中静态单据名称提取
                    String displayName = PayAccessBlackEnum.getName(fields[0]);
                    // Five-field blocks supply entity number, two fields not read here, covered
                    // count and needed count, with the name taken from PayAccessBlackEnum by
                    // entity number.
                    DynamicObject row = entrys.addNew();
                    row.set("billentity",fields[0]);
                    row.set("billentityname",displayName);
                    // Covered is parsed without brace stripping, since only the last field carries
                    // the closing brace.
                    row.set("covered",Integer.parseInt(fields[3]));
                    row.set("needcover",Integer.parseInt(fields[4].replace("}","")));
                }
            }
        }
    }

}
