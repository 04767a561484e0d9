/*
 * Answers GPT form actions on a report page by turning the visible report rows into JSON. For
 * GET_DATA, matched case-insensitively, it reads every row of the reportlistap list. Each
 * non-empty ReportColumn cell is formatted through getFieldValue and keyed by its column caption.
 * The rows are returned as JSON under "data", with the form's entity display name under "title".
 * getFilterMap and setMapInfo turn the report's filter items into display-name-to-text pairs based
 * on the property type. Any other action returns an empty map.
 */
package kd.tmc.fcs.mservice.gpt;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.gpt.IGPTFormAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.KDDateFormatUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * IGPTFormAction示例类
 */
public class TmcGptReportAnlsAction extends AbstractReportFormPlugin implements IGPTFormAction {
    
    private static Log logger= LogFactory.getLog(TmcGptReportAnlsAction.class);
    
    public static final String TEXT = "text";
    public static final String AMOUNT = "amount";
    /**
     * 获取前端页面参数数据
     * @param pageId 页面标识，获取上下文
     * @param action 操作类型，自定义
     * @param params  页面参数
     */
    public Map<String, String> invokeAction(String pageId, String action, Map<String, String> params) {
        Map<String, String> result = new HashMap<>();
        IFormView formView = SessionManager.getCurrent().getView(pageId);
        String entityId = (String) formView.getFormShowParameter().getCustomParam("entityNumber");
        // A non-empty entityNumber custom parameter makes GET_DATA return an empty map.
        if ("GET_DATA".equalsIgnoreCase(action) && EmptyUtil.isEmpty(entityId)) {
        	// 以下代码片段是获取前端页面参数代码，开发人员可自定义修改
            // 获取到报表的数据
            ReportList billList = (ReportList) formView.getControl("reportlistap");
            // 获取总行数
            int rowCount = billList.getReportModel().getRowCount();
            List<Map<String, String>> dataList = new ArrayList<>(rowCount);
            // 循环遍历数据
            for (int index = 0; index < rowCount; index++) {
                // 获取所有列
                List<AbstractReportColumn> columnList = billList.getColumns();
                // Keys are column captions, so when two columns share a caption only the later
                // value is kept.
                Map<String, String> rowData = new HashMap<>();
                for (AbstractReportColumn column : columnList) {
                    // Columns that are not ReportColumn instances contribute nothing.
                    if (column instanceof ReportColumn) {
                        // 获取列的名字
                        String field = column.getCaption().getLocaleValue();
                        // 获取字段的类型
                        String fieldType = ((ReportColumn) column).getFieldType();
                        // 获取列的值
                        Object cell = billList.getReportModel().getValue(index, ((ReportColumn) column).getFieldKey());
                        // Empty cells are left out, so rows can have different key sets. Values
                        // are formatted with precision 2; for example, an amount of 12.345 becomes
                        // "12.35".
                        if (EmptyUtil.isNoEmpty(cell)) {
                            // 把不为空的数据取出
                            // 对数据进一步处理
                            rowData.put(field, getFieldValue(fieldType, cell, 2));
                        }
                    }
                }
                // 把每列的遍历出的数据放到结果集中
                dataList.add(rowData);
            }
            // The rows are serialized as a JSON array of objects, one per report row, in row
            // order.
            String data = SerializationUtils.toJsonString(dataList);
            getFilterMap(formView);
            // The title is the display name of the entity type whose number equals the shown
            // form's id.
            result.put("title", EntityMetadataCache.getDataEntityType(formView.getFormShowParameter().getFormId())
                    .getDisplayName().getLocaleValue());
            result.put("data", data);
            // The whole serialized data set is written to the info log.
            logger.info("title = " + result.get("title"));
            logger.info("data = " + result.get("data"));
        }
        return result;
    }

    /**
     * 获取筛选值，形成map
     */
    private Map<String, String> getFilterMap(IFormView formView) {
        Map<String, String> filterMap = new HashMap<>(16);
        // The cast requires formView to be a report view.
        ReportQueryParam param = ((IReportView) formView).getQueryParam();
        FilterInfo filterInfo = param.getFilter();
        // 获取实体对象
        MainEntityType entityType = this.getModel().getDataEntityType();
        if (filterInfo == null) {
            return filterMap;
        }
        List<FilterItemInfo> items = filterInfo.getFilterItems();
        for (FilterItemInfo item : items) {
            String propName = item.getPropName();
            DynamicProperty prop = entityType.getProperty(propName);
            // Filter items naming a property that entity lacks are skipped.
            if (prop == null) {
                continue;
            }
            setMapInfo(item, prop, filterMap);
        }
        return filterMap;
    }

    /**
     * 设置Map里条件属性
     */
    private void setMapInfo(FilterItemInfo item, DynamicProperty prop, Map<String, String> filterMap) {
        Object val = item.getValue();
        if (val == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        // Multi-select basedata values join each item's name with a trailing ";", so items A and B
        // give "A;B;". Elements that are not DynamicObject are ignored.
        if (prop instanceof MulBasedataProp && val instanceof Collection) {
            Collection<?> coll = (Collection<?>) val;
            for (Object v : coll) {
                if (v instanceof DynamicObject) {
                    text.append(((DynamicObject) v).getString("name")).append(";");
                }
            }
        } else if (prop instanceof DateTimeProp && val instanceof Date) {
            text = new StringBuilder(KDDateFormatUtils.getDateFormat().format((Date) val));
        } else if (prop instanceof BasedataProp) {
            // The value is cast directly, so a single basedata filter must hold a DynamicObject.
            DynamicObject obj = (DynamicObject) val;
            text = new StringBuilder(obj.getString("name"));
        } else if (prop instanceof ComboProp) {
            text = new StringBuilder(((ComboProp) prop).getItemByName(val.toString()));
        } else if (prop instanceof BooleanProp) {
            // Only "1" maps to the localized yes label; any other value maps to no.
            text = new StringBuilder(
                "1".equals(val.toString()) ? ResManager.loadKDString("是", "TmcGptReportAnlsAction_0",
                    "tmc-fcs-mservice",
                    new Object[0])
                    : ResManager.loadKDString("否", "TmcGptReportAnlsAction_1", "tmc-fcs-mservice", new Object[0]));
        } else {
            text = new StringBuilder(val.toString());
        }
        // Entries are keyed by the property's localized display name, so filters sharing a display
        // name overwrite each other.
        filterMap.put(prop.getDisplayName().getLocaleValue(), text.toString());
    }

    /**
     * 取字段值
     */
    private String getFieldValue(String fieldType, Object value, int precision) {
        // Checks run in a fixed order and the first match wins: basedata name, text type, Long,
        // BigDecimal, Date, Integer, and JSON for anything else.
        String otherValue = "";
        // 基础资料
        if (value instanceof DynamicObject) {
            otherValue = ((DynamicObject) value).getString("name");
        }
        // 文本
        else if (TEXT.equals(fieldType)) {
            // Text-type columns must hold a String, or this cast throws ClassCastException.
            otherValue = (String) value;
        }
        //ID
        else if (value instanceof Long) {
            otherValue = value.toString();
        }
        else if (value instanceof BigDecimal) {
            if(AMOUNT.equals(fieldType)){
                // Only amount columns are rounded half-up to the given precision; other decimals
                // keep their scale. toPlainString avoids exponent form, so 1E+3 becomes "1000".
                otherValue = ((BigDecimal) value).setScale(precision, BigDecimal.ROUND_HALF_UP).toPlainString();
            }else{
                otherValue = ((BigDecimal) value).toPlainString();
            }
        }
        // 日期
        else if (value instanceof Date) {
            // Dates use the fixed 24-hour pattern yyyy-MM-dd HH:mm:ss in the JVM default time
            // zone.
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            otherValue = format.format((Date) value);
        }
        // 整型
        else if (value instanceof Integer) {
            otherValue = value.toString();
        } else {
            // Any other value type, such as Boolean, is serialized to JSON.
            otherValue = SerializationUtils.toJsonString(value);
        }
        return otherValue;
    }
}
