// Stands in for the host program: loads a JSON data file into the platform stand-in, runs one job,
// waits for the tasks it submitted, then prints the job's result and the store's rows as JSON.
package example;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.LinkEntityPolicy;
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
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportListModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fcs.mservice.archive.impl.ArchiveService;
import kd.tmc.fcs.mservice.gpt.TmcGptReportAnlsAction;
import kd.tmc.fcs.mservice.payaccess.PayAccessModifyServiceImpl;
import kd.tmc.fcs.mservice.repeat.ctrl.CtrlDataBuilder;
import kd.tmc.fcs.mservice.safetyinspect.SafetyCollectTask;

public class Main {

    /** The fields ArchiveService.archiveAll selects for a setting. */
    private static final String ARCHIVE_SETTING_PROPS = "srctype,srctype.number,archivetype,id,srctype.id,archivetype.id,"
            + "archivetype.number,timeprop,day,livetime,archivefilter,archivefilter_TAG,archiveliveday,archivemincnt,archivedel,onlydelete";

    private static JsonNode report;

    public static void main(String[] args) throws Exception {
        load(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        Object result = run(Arrays.copyOfRange(args, 1, args.length));
        System.out.println(SerializationUtils.toJsonString(result));
        System.out.println(SerializationUtils.toJsonString(DataStore.tables()));
    }

    /** Replaces the apps, entities, conversion rules, rows and report with the data file's, and runs its SQL. */
    public static void load(String json) throws Exception {
        JsonNode data = new ObjectMapper().readTree(json);
        DataStore.clear();
        EntityMetadataCache.TYPES.clear();
        ConvertRuleCache.RULES.clear();
        data.path("apps").fields().forEachRemaining(app -> AppMetadataCache.APPS.put(app.getKey(), new AppInfo(app.getValue().asText())));
        data.path("entities").fields().forEachRemaining(entity -> {
            Map<String, DynamicProperty> properties = new LinkedHashMap<>();
            entity.getValue().path("props").fields().forEachRemaining(prop -> properties.put(prop.getKey(), property(prop.getKey(), prop.getValue())));
            EntityMetadataCache.TYPES.put(entity.getKey(), new MainEntityType(entity.getKey(),
                    entity.getValue().path("name").asText(entity.getKey()), entity.getValue().path("app").asText(null), properties));
        });
        data.path("rules").forEach(rule -> ConvertRuleCache.RULES.add(new ConvertRuleElement(rule.path("source").asText(),
                rule.path("target").asText(), rule.path("enabled").asBoolean(),
                new LinkEntityPolicy(rule.path("sourceEntryKey").asText(), rule.path("targetEntryKey").asText()))));
        data.path("sql").forEach(sql -> DB.queryDataSet("example", DBRoute.of("fi"), sql.asText(), new Object[0]));
        data.path("data").fields().forEachRemaining(table -> table.getValue()
                .forEach(row -> DataStore.save(new DynamicObject[]{toObject(new DynamicObject(table.getKey()), row)})));
        report = data.path("report");
    }

    /** Runs one job as the platform would call it, and waits for the tasks it submitted. */
    public static Object run(String... args) throws Exception {
        Object result = job(args);
        ThreadService.awaitAll();
        return result;
    }

    private static Object job(String[] args) throws Exception {
        switch (args[0]) {
            case "archive":
                if (args.length == 1) {
                    return new ArchiveService().archiveAll();
                }
                return new ArchiveService().archive(QueryServiceHelper.query("fcs_archivesetting", ARCHIVE_SETTING_PROPS,
                        new QFilter("id", "in", longs(args, 1)).toArray()));
            case "payaccess-save":
                Map<String, String> variables = new HashMap<>();
                Arrays.stream(args, 2, args.length).filter(arg -> arg.contains("="))
                        .forEach(arg -> variables.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1)));
                List<Long> billIds = Arrays.stream(args, 2, args.length).filter(arg -> !arg.contains("="))
                        .map(Long::valueOf).collect(Collectors.toList());
                new PayAccessModifyServiceImpl().savePayAccess(BusinessDataServiceHelper.load(args[1], "id",
                        new QFilter("id", "in", billIds).toArray()), variables);
                return null;
            case "payaccess-delete":
                new PayAccessModifyServiceImpl().deletePayAccess(new HashSet<>(longs(args, 1)));
                return null;
            case "repeat-check":
                return new CtrlDataBuilder(loadOne(args[1], args[2]), loadOne("fcs_checkctrl", args[3])).isMatchCtrlRule();
            case "safety-collect":
                new SafetyCollectTask().execute(RequestContext.get(), new HashMap<>());
                return null;
            case "gpt":
                return gpt(args.length > 1 ? args[1] : "GET_DATA");
            default:
                throw new IllegalArgumentException("unknown job " + args[0]);
        }
    }

    /** Opens the data file's report in the session and hands its page to the assistant action. */
    private static Map<String, String> gpt(String action) {
        Map<String, Object> params = new HashMap<>();
        report.path("params").fields().forEachRemaining(param -> params.put(param.getKey(), param.getValue().asText()));
        FormShowParameter showParameter = new FormShowParameter(report.path("formId").asText(), params);
        List<AbstractReportColumn> columns = new ArrayList<>();
        report.path("columns").forEach(column -> columns.add(new ReportColumn(column.path("caption").asText(),
                column.path("fieldKey").asText(), column.path("fieldType").asText())));
        List<DynamicObject> rows = new ArrayList<>();
        report.path("rows").forEach(row -> rows.add(toObject(new DynamicObject("row"), row)));
        ReportList reportList = new ReportList(columns, new ReportListModel(rows));
        List<FilterItemInfo> filterItems = new ArrayList<>();
        toObject(new DynamicObject("filter"), report.path("filter")).values()
                .forEach((name, value) -> filterItems.add(new FilterItemInfo(name, value)));
        ReportQueryParam queryParam = new ReportQueryParam(new FilterInfo(filterItems));
        IReportView view = new IReportView() {
            public FormShowParameter getFormShowParameter() {
                return showParameter;
            }

            public Object getControl(String key) {
                return "reportlistap".equals(key) ? reportList : null;
            }

            public ReportQueryParam getQueryParam() {
                return queryParam;
            }
        };
        String pageId = report.path("pageId").asText();
        SessionManager.getCurrent().views.put(pageId, view);
        TmcGptReportAnlsAction plugin = new TmcGptReportAnlsAction();
        plugin.setView(view);
        return plugin.invokeAction(pageId, action, new HashMap<>());
    }

    private static DynamicProperty property(String name, JsonNode kind) {
        if (kind.isObject()) {
            Map<String, String> items = new LinkedHashMap<>();
            kind.fields().forEachRemaining(item -> items.put(item.getKey(), item.getValue().asText()));
            return new ComboProp(name, items);
        }
        switch (kind.asText()) {
            case "basedata": return new BasedataProp(name);
            case "mulbasedata": return new MulBasedataProp(name);
            case "datetime": return new DateTimeProp(name);
            case "boolean": return new BooleanProp(name);
            default: return new DynamicProperty(name);
        }
    }

    private static DynamicObject toObject(DynamicObject target, JsonNode node) {
        node.fields().forEachRemaining(field -> target.set(field.getKey(), value(target, field.getKey(), field.getValue())));
        return target;
    }

    /**
     * An object is a reference (a condition, named *_tag, is kept as its JSON text), an array of
     * objects an entry or a list of references; dates, whole numbers and decimals are read as such.
     */
    private static Object value(DynamicObject holder, String name, JsonNode node) {
        if (node.isObject()) {
            return name.toLowerCase().endsWith("_tag") ? node.toString() : toObject(new DynamicObject(name), node);
        }
        if (node.isArray() && (node.size() == 0 || node.get(0).isObject())) {
            DynamicObjectCollection rows = holder.getDynamicObjectCollection(name);
            node.forEach(row -> toObject(rows.addNew(), row));
            return rows;
        }
        if (node.isArray()) {
            List<Object> values = new ArrayList<>();
            node.forEach(item -> values.add(value(holder, name, item)));
            return values;
        }
        String text = node.asText();
        if (node.isTextual() && text.matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            return DateUtils.stringToDate(text, text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
        }
        return node.isIntegralNumber() ? (Object) node.asLong() : node.isNumber() ? node.decimalValue()
                : node.isBoolean() ? (Object) node.asBoolean() : node.isNull() ? null : text;
    }

    private static List<Long> longs(String[] args, int from) {
        return Arrays.stream(args, from, args.length).map(Long::valueOf).collect(Collectors.toList());
    }

    private static DynamicObject loadOne(String entity, String id) {
        return BusinessDataServiceHelper.load(entity, "id", new QFilter("id", "=", Long.valueOf(id)).toArray())[0];
    }
}
