/*
 * Decides whether a target bill passes every applicable duplicate-interception rule of a
 * configuration. It gathers the pay-access records that name the bill as destination, widens them
 * to all records sharing those source bills, then walks the configuration's rule rows. Each row
 * whose target condition matches becomes a match rule, keyed by its source and target match modes,
 * which judges the gathered records.
 */
package kd.tmc.fcs.mservice.repeat.ctrl;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fcs.common.helper.ConditionFactory;

/**
 * 通过校验规则，构造需要查询的重复拦截记录数据并过滤不符条件的校验规则
 */
public class CtrlDataBuilder {
    DynamicObject config;
    DynamicObject targetBill;//目标校验单据
    public CtrlDataBuilder(DynamicObject targetBill, DynamicObject config) {
        this.targetBill = targetBill;
        this.config = config;
    }

    /**
     * 逐条规则进行分析检验，返回是否可记重复
     */
    public Boolean isMatchCtrlRule() {
        String selectProps = "id,srcentity,srcentryprop,srcbillpkid,srcbillid,srcidprop," +
                "destentity,destentryprop,destbillpkid,destbillid,destidprop,isrepeatresult,isexcessresult";
        DynamicObjectCollection query = QueryServiceHelper.query("fcs_payaccess_record", selectProps
                ,new QFilter[]{
                        new QFilter("destbillpkid", "=",targetBill.getPkValue())
                });
        // Source bill ids of every record pointing at the target bill, used only as the in filter
        // below, so the loaded set covers all destinations fed by the same sources, not just the
        // target bill.
        List<String> ids = query.stream().map(o -> o.getString("srcbillpkid")).collect(Collectors.toList());
        //获取本次校验单据的源单所有占用记录
        DynamicObject[] allRecords = BusinessDataServiceHelper.load("fcs_payaccess_record", selectProps,new QFilter[]{
                new QFilter("srcbillpkid", "in",ids)
        });
        DynamicObject entity = config.getDynamicObject("ctrlentity");
        String entityNumber = entity.getString("number");
        DynamicObjectCollection  configRules = config.getDynamicObjectCollection("entryentity");
        // Starts true, so a configuration with no rows, or whose rows are all skipped or have no
        // known mode pair, yields true.
        Boolean isMatch = true;
        for(DynamicObject oneRule : configRules) {
            String conditionJson = oneRule.getString("targetcondition_tag");
            // A blank condition means the rule applies to every bill; otherwise the JSON becomes a
            // condition evaluated against the target bill in the context of the configured entity
            // number.
            if(StringUtils.isNotBlank(conditionJson)){
                CRCondition conditionObj = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
                ConditionFactory factory = new ConditionFactory();
                factory.init(conditionObj, entityNumber);
                if (!factory.isMatchCondition(targetBill)) {
                    //如果不符合条件规则，跳过
                    continue;
                }
            }
            //校验两者的匹配方式
            String srcMatchRule = oneRule.getString("srcrule");
            String targetMatchRule = oneRule.getString("targetrule");
            // Key such as Head-EntrySum, from srcrule Head and targetrule EntrySum, selects the
            // rule class in getMatchRuleFactory.
            String matchRule = srcMatchRule+"-"+targetMatchRule;
            IMatchRule iMatchRule = getMatchRuleFactory(matchRule,oneRule);
            // An unknown mode pair gives null and leaves isMatch unchanged, which is still true
            // here because a false result has already stopped the loop.
            if(iMatchRule != null) {
                isMatch = iMatchRule.isMatch(allRecords);
            }
            if(!isMatch) {
                break;
            }
        }
        return isMatch;
    }

    /**
     * Maps a mode-pair key to a new rule instance, or null for any pair not listed, and prepares
     * it through AbstractMatchRule.init with the target bill, configuration and this single rule
     * row before isMatch is called.
     */
    public IMatchRule getMatchRuleFactory(String matchRule, DynamicObject oneRule) {
        IMatchRule iMatchRule = null;
        switch (matchRule){
            case "Head-Head": iMatchRule = new HeadToHeadMatchRule();break;
            case "Head-EntrySingle": iMatchRule = new HeadToEntrySingleMatchRule();break;
            case "Head-EntrySum": iMatchRule = new HeadToEntrySumMatchRule();break;
            case "EntrySingle-EntrySingle": iMatchRule = new EntrySingleToEntrySingleMatchRule();break;
            case "EntrySingle-EntrySum": iMatchRule = new EntrySingleToEntrySumMatchRule();break;
            case "EntrySingle-Head": iMatchRule = new EntrySingleToHeadMatchRule();break;
            case "EntrySum-Head": iMatchRule = new EntrySumToHeadMatchRule();break;
            case "EntrySum-EntrySum": iMatchRule = new EntrySumToEntrySumMatchRule();break;
            default:break;
        }
        if(iMatchRule != null){
            ((AbstractMatchRule) iMatchRule).init(targetBill,config,oneRule);
        }
        return iMatchRule;
    }

}
