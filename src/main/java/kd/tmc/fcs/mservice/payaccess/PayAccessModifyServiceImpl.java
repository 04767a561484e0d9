/*
 * Maintains fcs_payaccess_record rows that tie each newly saved or submitted target bill, and
 * where configured each of its entry rows, to the source bill it came from, and deletes those rows
 * by target bill. For each incoming bill that has no records yet, it takes one of two paths. Bills
 * pushed by BOTP conversion take their link data from link rows and convert rules. Other bills,
 * unless imported, take the source type from the call variables and the source id from a field
 * named by the matching pay access setting. Both paths append to one instance-level record list,
 * which savePayAccess saves in a single batch after the loop, and both extend a full link id and
 * batch number from any record where the source bill was itself a target. Per-bill timing and
 * outcome go to a RepeatCtrlLog held in a field, so the helpers must run inside savePayAccess
 * after that log is created.
 */
package kd.tmc.fcs.mservice.payaccess;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.log.PayLogger;
import kd.tmc.fbp.common.log.bean.RepeatCtrlLog;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.enums.NewWayEnum;
import kd.tmc.fcs.common.helper.PayAccessHelper;
import kd.tmc.fcs.mservice.repeat.PayAccessRepeatCtrlServiceImpl;

/**
 * @Description 支付准入修改单据记录
 */
public class PayAccessModifyServiceImpl {

    private static final Log logger = LogFactory.getLog(PayAccessModifyServiceImpl.class);
    /**
     * Log of the bill that savePayAccess is processing; it is replaced for each bill, and the link
     * helpers write the source type and id into it, so it must be set before they run.
     */
    private RepeatCtrlLog accessLog;

    /**
     * Records built across all bills of a call and saved together at the end of savePayAccess;
     * this class only appends to the list and never clears it.
     */
    private final List<DynamicObject> recordList =  new ArrayList<>(16);

    /**
     * 删除准入
     *
     * @param idSet 目标单据id
     */
    public void deletePayAccess(Set<Object> idSet) {
        // Matches records by target bill header pk, so every record of a bill is removed,
        // head-level and entry-level alike.
        QFilter qFilter = new QFilter("destbillpkid", "in", idSet);
        DeleteServiceHelper.delete("fcs_payaccess_record", qFilter.toArray());
    }

    /**
     * 新增单据成功记录调用关系
     *
     * @param bills 目标单据
     */
    public void savePayAccess(DynamicObject[] bills, Map<String, String> variables) {
        // 查询目标单据对应准备准入信息
        Map<Long, List<DynamicObject>> payRecordIdList = PayAccessHelper.getPayAccessRecordByDestBills(bills).getLeft();
        // Read once for the whole batch rather than once per bill.
        boolean isFullNodeCtrl = PayAccessHelper.isFullNodeCtrl();
        for (DynamicObject bill : bills) {
            // Bills that already have access records are skipped, so saving or submitting the same
            // bill again adds no duplicates.
            if(payRecordIdList.containsKey(bill.getLong("id"))){
                continue;
            }
            //记录日志对象
            Long time = System.nanoTime();
            this.accessLog = createRepeatLog(bill, "accessrecord");
            try {
                // 保存或者提交单据处理
                saveOrSubmitDeal(bill, variables, isFullNodeCtrl);
            } catch (Exception e) {
                // Any failure is written to the log. Only a KDBizException is rethrown, which ends
                // the loop before the batch save, so no record from this call is saved. Other
                // exceptions are swallowed and the next bill is processed.
                String exceptionStr = ExceptionUtils.getExceptionStackTraceMessage(e);
                accessLog.setException(exceptionStr);
                if (e instanceof KDBizException) {
                    throw (KDBizException) e;
                }
            } finally {
                // Runs on success and failure alike, so each processed bill yields one log entry
                // with its cost time.
                saveLog(accessLog, time);
            }
        }
        // One save covers all bills, and it is skipped when no bill produced a record.
        if(EmptyUtil.isNoEmpty(recordList)){
            SaveServiceHelper.save(recordList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 保存或者提交单据处理
     *
     * @param bill           目标单据
     * @param variables      参数
     * @param isFullNodeCtrl 是否全流程管控
     */
    private void saveOrSubmitDeal(DynamicObject bill, Map<String, String> variables, boolean isFullNodeCtrl) throws Exception {
        // 保存或者提交的新增操作
        Map<String,Object> botpMap = PayAccessHelper.getBotpInfo(bill);
        // getBotpInfo supplies this flag and, for BOTP bills, the link info under lkinfo that
        // recordLinkInfoByBotp reads.
        boolean isBotp = (boolean)botpMap.get("isBotp");
        // 引入操作且不是botp生成的单据不处理
        if(!isBotp && (variables.containsKey("importtag_of_datasource") || variables.containsKey("importtype"))){
            // Either import marker alone is enough to skip a non-BOTP bill.
            return;
        }
        // 如果是botp推单
        if(isBotp){
            // 记录botp关联信息
            recordLinkInfoByBotp(botpMap, bill);
        } else {
            // 目标单据无botp来源日志的情况
            noBotpCreateBill(bill, variables, isFullNodeCtrl);
        }
    }

    /**
     * 保存botp情况调用信息
     * @param botpMap botp信息
     * @param bill    目标单据
     */
    private void recordLinkInfoByBotp(Map<String,Object> botpMap, DynamicObject bill) throws Exception{
        // Apart from the two reserved keys entryName and srcEntityNumber, each key is a link
        // property name mapped to its list of link rows.
        Map<String,Object> linkMaps = (Map<String,Object>)botpMap.get("lkinfo");
        for (Map.Entry<String, Object> linkMap : linkMaps.entrySet()) {
            String linkProp = linkMap.getKey();
            if("entryName".equals(linkProp) || "srcEntityNumber".equals(linkProp)){
                continue;
            }
            String entryName = (String) linkMaps.get("entryName");
            List<DynamicObject> linkLists = (List<DynamicObject>)linkMap.getValue();
            // The entry key lookup runs once per link property, on its first usable row, and the
            // result is reused for the remaining rows.
            Map<String,String> loopOneMap = new HashMap<>(16);
            // Holds the full link data of the last source bill seen and is reloaded only when the
            // source id changes, so consecutive rows from one source share a single lookup.
            Map<String, String> fullLinkMap = new HashMap<>(16);
            for (DynamicObject link : linkLists){
                // Rows whose type lacks the <prop>_sbillid field carry no link for this property
                // and are skipped.
                if(!link.getDynamicObjectType().getProperties().containsKey(linkProp + "_sbillid")){
                    continue;
                }
                // _sbillid holds the source bill pk and _sid the linked source row id;
                // getEntryKeyMap treats equal values as a head-level link.
                Long srcBillId = link.getLong(linkProp + "_sbillid");
                Long sid = link.getLong(linkProp + "_sid");
                String srcEntityNumber = (String) linkMaps.get("srcEntityNumber");
                String destEntityNumber = bill.getDynamicObjectType().getName();
                if(loopOneMap.isEmpty()){
                    loopOneMap = getEntryKeyMap(srcEntityNumber, destEntityNumber, entryName, linkProp, srcBillId, sid);
                }
                String sourceEntryKey = loopOneMap.get("sourceEntryKey");
                String targetEntryKey = loopOneMap.get("targetEntryKey");
                // The link row's parent is the target row that carries the link, so its pk becomes
                // destbillid while the bill pk goes to destbillpkid.
                Object destId = ((DynamicObject) link.getParent()).getPkValue();
                // Called for every row, so the log ends up holding the source of the last row.
                saveBillTypeLog(accessLog, srcEntityNumber, destEntityNumber, srcBillId);
                String srcBillIdStr = String.valueOf(srcBillId);
                DynamicObject record = TmcDataServiceHelper.newDynamicObject("fcs_payaccess_record");
                record.set("srcentity", srcEntityNumber);
                record.set("destentity", destEntityNumber);
                // A source entry key equal to the source entity number means the link is at bill
                // head level.
                record.set("srcidprop", srcEntityNumber.equals(sourceEntryKey) ? "head" : "entry");
                record.set("srcentryprop", sourceEntryKey);
                record.set("destentryprop", targetEntryKey);
                // srcbillid receives the source row id, while srcbillpkid receives the source bill
                // pk.
                record.set("srcbillid", String.valueOf(sid));
                record.set("srcbillpkid", srcBillIdStr);
                record.set("destbillid", destId);
                record.set("destbillpkid", bill.getPkValue());
                record.set("destidprop", destEntityNumber.equals(targetEntryKey) ? "head" : "entry");
                record.set("newway", NewWayEnum.BOTP.getValue());
                // 获取批次号和该单据所属全链路id
                if (fullLinkMap.isEmpty() || !fullLinkMap.containsKey(srcBillIdStr)) {
                    fullLinkMap = getFullLinkInfo(srcBillIdStr, bill.getPkValue());
                }
                // getOrDefault evaluates genStringId on every call, so without an inherited batch
                // number each record gets its own new id.
                record.set("batchno", fullLinkMap.getOrDefault("batchno", DBServiceHelper.genStringId()));
                record.set("fulllinkid", fullLinkMap.get(srcBillIdStr));
                recordList.add(record);
            }
        }
    }

    /**
     * 获取上下游实体存在多对多关系的分录属性
     * @param srcEntityNumber 源单单据类型
     * @param destEntityNumber 目标单据标识
     * @param entryName 目标单据分录标识
     * @param linkProp 目标单实体多关联关系中关联字段的名称。
     * @param srcBillId 源单id
     * @param sid 源单关联行id
     */
    private Map<String,String> getEntryKeyMap(String srcEntityNumber, String destEntityNumber, String entryName, String linkProp, Long srcBillId, Long sid) throws Exception {
        Map<String,String> returnMap = new HashMap<>(16);
        String sourceEntryKey = null;
        String targetEntryKey = null;
        List<ConvertRuleElement> rules = ConvertRuleCache.loadRules(srcEntityNumber, destEntityNumber);
        Set<String> srcEntrySet = new HashSet<>(16);
        if (EmptyUtil.isNoEmpty(rules)) {
            // Only enabled rules count. With exactly one enabled rule, its link policy keys are
            // returned unchanged; with none, both keys are null.
            rules = rules.stream().filter(ConvertRuleElement::isEnabled)
                    .collect(Collectors.toList());
            // After this loop the two keys hold the last rule's values, and every non-head source
            // entry seen is collected as a candidate for the multi-rule case.
            for (ConvertRuleElement rule : rules) {
                sourceEntryKey = rule.getLinkEntityPolicy().getSourceEntryKey();
                targetEntryKey = rule.getLinkEntityPolicy().getTargetEntryKey();
                if(!sourceEntryKey.equals(srcEntityNumber)){
                    srcEntrySet.add(sourceEntryKey);
                }
            }
            // 如果存在多关联
            if(rules.size() > 1) {
                logger.info("{ srcBillId: " + srcBillId + ";sid: " + sid + " }");
                // A source row id equal to the source bill id is treated as a head link; for
                // example, srcBillId 100 with sid 100 resolves to the source entity number itself.
                if(srcBillId.equals(sid)){
                    sourceEntryKey = srcEntityNumber;
                } else {
                    boolean isExist = false;
                    // Otherwise each candidate entry is checked for a row whose id is sid, and the
                    // first hit wins. Because the set is a HashSet, the order of checks is not
                    // fixed.
                    for(String srcEntry : srcEntrySet) {
                        QFilter qFilter = new QFilter(srcEntry + ".id", "=", sid);
                        logger.info("srcEntry:" + srcEntry);
                        boolean exists = TmcDataServiceHelper.exists(srcEntityNumber, qFilter.toArray());
                        if(exists){
                            isExist = true;
                            sourceEntryKey = srcEntry;
                            break;
                        }
                    }
                    if(!isExist){
                        // 未匹配到源单分录时异常阻断
                        throw new KDBizException(ResManager.loadKDString("源单数据未查询到匹配的分录，事务未提交。", "PayAccessModifyServiceImpl_0", "tmc-fcs-mservice", new Object[0]));
                    }
                }
                logger.info("关联属性:" + linkProp);
                // Links stored under billhead_lk point at the target head; any other link property
                // points at the target entry named by entryName.
                targetEntryKey = ("billhead_lk".equals(linkProp) ? destEntityNumber : entryName);
            }
        }
        returnMap.put("sourceEntryKey", sourceEntryKey);
        returnMap.put("targetEntryKey", targetEntryKey);
        return returnMap;
    }

    /**
     * 查询本次操作单据对应源单，全链路的相关信息，不存在全量链路则新建
     * @param srcBillId 作为查询条件的源单id，作为存储源单id和对应目标单关联关系键
     * @param pkValue 作为 srcBillId 对应目标单
     */
    private Map<String,String> getFullLinkInfo(String srcBillId, Object pkValue) {
        Map<String,String> fullLinkMap = new HashMap<>(16);
        // srcBillId must parse as a long, otherwise a NumberFormatException is thrown.
        // recordLinkInfo checks this with isLong first.
        QFilter filter = new QFilter("destbillpkid", "=", Long.parseLong(srcBillId));
        // Looks for a record in which this source bill was the target, meaning the source itself
        // came from an earlier bill.
        Map<Object, DynamicObject> recordMap = TmcDataServiceHelper.loadFromCache("fcs_payaccess_record", filter.toArray());
        // 查询源单作为目标单时的准入记录
        if(!recordMap.isEmpty()){
            Iterator<DynamicObject> iterator = recordMap.values().iterator();
            // Only the first record found is used; with several records, which one comes first
            // depends on the order of the returned map.
            DynamicObject next = iterator.next();
            String fullLinkId = next.getString("fulllinkid");
            if(EmptyUtil.isNoEmpty(fullLinkId)){
                String batchNo = next.getString("batchno");
                fullLinkMap.put("batchno", batchNo);
                // Extends the inherited chain with the target pk: fulllinkid 5,10 with pkValue 20
                // gives 5,10,20, and the old batch number is carried over.
                fullLinkMap.put(srcBillId, fullLinkId + "," + pkValue);
            } else {
                // A prior record without a chain id is handled the same as having no prior record.
                fullLinkMap.put(srcBillId, srcBillId + "," + pkValue);
            }
        } else {
            // Starts a new chain from the two ids: source 10 and target 20 give 10,20. No batch
            // number is set, so the caller generates a new one.
            fullLinkMap.put(srcBillId, srcBillId + "," + pkValue);
        }

        // Keyed by the source id, which lets callers reuse the result through a containsKey check.
        return fullLinkMap;
    }

    /**
     * 目标单据无Botp来源日志的情况
     *
     * @param bill           目标单据
     * @param variables      参数
     * @param isFullNodeCtrl 是否全流程管控
     */
    private void noBotpCreateBill(DynamicObject bill, Map<String, String> variables, boolean isFullNodeCtrl) {
        // 根据目标单据是否为自定义实体生成id对应关系
        if (variables.containsKey("customsign")) {
            // Custom-entity bills pass false for full-node control whatever the configured
            // setting.
            recordLinkInfo(bill, variables, true, false);
        } else {
            recordLinkInfo(bill, variables, false, isFullNodeCtrl);
        }
    }

    /**
     * 记录目标单据对应准入单据id
     *
     * @param bill           目标单据
     * @param variables      参数
     * @param isCustom       目标单据是否为自定义单据
     * @param isFullNodeCtrl 是否全流程管控
     */
    private void recordLinkInfo(DynamicObject bill, Map<String, String> variables, boolean isCustom, boolean isFullNodeCtrl) {
        String destEntityNumber = bill.getDynamicObjectType().getName();
        // The source type comes from customsign for custom bills and from the srcEntityNumber
        // variable otherwise; if it is empty, nothing is recorded.
        String srcEntityNumber =
                isCustom ? variables.get("customsign") : variables.get("srcEntityNumber");
        if (EmptyUtil.isNoEmpty(srcEntityNumber)) {
            QFilter filter = new QFilter("destentity.number", "=", destEntityNumber);
            // filter selects the pay access setting and repeatFilter the check control setting;
            // each is narrowed by target entity, source and enabled flag.
            filter.and("enable", "=", "1");
            QFilter repeatFilter = new QFilter("ctrlentity", "=", destEntityNumber);
            String newWay;
            if (isCustom) {
                filter.and("customsign", "=", srcEntityNumber);
                filter.and("iscustomentity", "=", "1");
                newWay = NewWayEnum.CUSTOM.getValue();
                repeatFilter.and("customsign", "=", srcEntityNumber);
            } else {
                filter.and("srcentity.number", "=", srcEntityNumber);
                // Only settings not meant for BOTP adds apply here, because BOTP bills take the
                // other path.
                filter.and("isbotpadd", "=", "0");
                newWay = NewWayEnum.CODE.getValue();
                repeatFilter.and("srcentity", "=", srcEntityNumber);
            }
            repeatFilter.and("enable", "=", "1");
            // 查询启用的防重设置，只取一个
            DynamicObject repeatSet = TmcDataServiceHelper.loadSingleFromCache("fcs_checkctrl", new QFilter[]{repeatFilter});
            // Without an enabled check control setting for this source and target pair, the bill
            // gets no record, even when a pay access setting exists.
            if (EmptyUtil.isEmpty(repeatSet)) {
                logger.info("防重设置不存在");
                return;
            }
            // 目标单据对应准入设置
            DynamicObject payAccess = TmcDataServiceHelper.loadSingleFromCache("fcs_payaccess", filter.toArray());
            // A missing pay access setting also leaves the bill without records.
            if (EmptyUtil.isNoEmpty(payAccess)) {
                // 目标单据关联源单对应id字段
                String destLkPkField = payAccess.getString("destlkpkfield");
                // 如果不存在该字段查询尝试单独查询该单据
                if (!bill.getDataEntityType().getProperties().containsKey(destLkPkField)) {
                    DynamicObject queryBill =
                            TmcDataServiceHelper.loadSingle(bill.getPkValue(), destEntityNumber, destLkPkField);
                    // The field is loaded from the database by pk and copied onto the in-memory
                    // bill so that the read below can find it.
                    bill.set(destLkPkField, queryBill.get(destLkPkField));
                }
                String srcBillId;
                try {
                    // A failing read gives 0, while a null value gives the text null, which isLong
                    // below rejects.
                    srcBillId = String.valueOf(bill.get(destLkPkField));
                } catch (Exception e) {
                    srcBillId = "0";
                }
                String destIdProp = "head";
                String targetEntryKey = bill.getDynamicObjectType().getName();
                Set<Long> idSet = new HashSet<>(16);
                Long destId = (Long) bill.getPkValue();
                String destLkField = payAccess.getString("destlkfield");
                // A dotted link field names an entry field: for entryentity.srcid the entry key is
                // entryentity, and one record is made per entry row pk. Otherwise a single record
                // is made for the head pk.
                if (destLkField.contains(".")) {
                    destIdProp = "entry";
                    targetEntryKey = destLkField.substring(0, destLkField.lastIndexOf("."));
                    DynamicObjectCollection collection = bill.getDynamicObjectCollection(targetEntryKey);
                    idSet.addAll(collection.stream()
                            .map(s -> (Long) s.getPkValue())
                            .collect(Collectors.toSet()));
                } else {
                    idSet.add(destId);
                }
                saveBillTypeLog(accessLog, srcEntityNumber, destEntityNumber, srcBillId);
                Map<String,String> fullLinkMap = new HashMap<>(16);
                for (Long id : idSet) {
                    QFilter qFilter = new QFilter("destbillid", "=", id);
                    // Ids that already have a record are skipped.
                    if(!TmcDataServiceHelper.exists("fcs_payaccess_record", qFilter.toArray())){
                        DynamicObject record = TmcDataServiceHelper.newDynamicObject("fcs_payaccess_record");
                        record.set("srcentity", srcEntityNumber);
                        record.set("destentity", destEntityNumber);
                        // A srclkprop of 1 marks a head-level source link; any other value means
                        // entry level.
                        record.set("srcidprop", "1".equals(payAccess.getString("srclkprop")) ? "head" : "entry");
                        // On this path the source entry prop is always the source entity number,
                        // and srcbillid and srcbillpkid both hold the same bill id.
                        record.set("srcentryprop", srcEntityNumber);
                        record.set("destentryprop", targetEntryKey);
                        record.set("srcbillid", srcBillId);
                        record.set("srcbillpkid", srcBillId);
                        record.set("destbillid", id);
                        record.set("destbillpkid", bill.getPkValue());
                        record.set("destidprop", destIdProp);
                        record.set("newway", newWay);
                        // Chain data is set only for a numeric source id, because getFullLinkInfo
                        // parses it. The id is the same for every row, so the lookup runs once per
                        // bill.
                        if(isLong(srcBillId)){
                            if(fullLinkMap.isEmpty() || !fullLinkMap.containsKey(srcBillId)){
                                fullLinkMap = getFullLinkInfo(srcBillId, bill.getPkValue());
                            }
                            record.set("batchno", fullLinkMap.getOrDefault("batchno", DBServiceHelper.genStringId()));
                            record.set("fulllinkid", fullLinkMap.get(srcBillId));
                        }
                        recordList.add(record);
                    }
                }
            }
        }
    }

    /**
     * Tells whether parseLong accepts the text; a null reference or the text null gives false.
     */
    private static boolean isLong(String str) {
        try {
            Long.parseLong(str);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * 创建日志对象
     *
     * @param destBill 目标单据
     * @param logType  日志类型
     * @return 日志对象
     */
    private RepeatCtrlLog createRepeatLog(DynamicObject destBill, String logType) {
        // Starts the log with the target id, target type, log type, start time in milliseconds and
        // request trace id; saveBillTypeLog adds the source details later.
        RepeatCtrlLog ctrlLog = new RepeatCtrlLog();
        ctrlLog.setDestBillId(destBill.getLong("id"));
        ctrlLog.setDestBillType(destBill.getDynamicObjectType().getName());
        ctrlLog.setLogType(logType);
        ctrlLog.setTime(System.currentTimeMillis());
        ctrlLog.setTraceId(String.valueOf(RequestContext.get().getTraceId()));
        return ctrlLog;
    }

    /**
     * 支付日志保存源单id
     *
     * @param ctrlLog   日志对象
     * @param srcEntityNumber  源单类型
     * @param destEntityNumber  目标单据类型
     * @param srcBillId 源单id
     */
    private void saveBillTypeLog(RepeatCtrlLog ctrlLog, String srcEntityNumber, String destEntityNumber, Object srcBillId) {
        // The source type is always overwritten, but the id only when it is not empty, so
        // otherwise the previous id stays in place.
        ctrlLog.setSourceBillType(srcEntityNumber);
        if(EmptyUtil.isNoEmpty(srcBillId)){
            ctrlLog.setSourceBillId(srcBillId.toString());
        }
    }

    /**
     * 日志存储
     *
     * @param ctrlLog   日志对象
     */
    private void saveLog(RepeatCtrlLog ctrlLog, Long time) {
        // The logger is created with PayAccessRepeatCtrlServiceImpl as its class, not this class.
        PayLogger payLogger = PayLogger.create(PayAccessRepeatCtrlServiceImpl.class);
        // Converts nanoseconds to whole milliseconds with truncation: 2,700,000 ns gives 2.
        long costMs = (System.nanoTime() - time) / 1000 / 1000;
        ctrlLog.setCostTime(costMs);
        payLogger.log(ctrlLog);
    }

}
