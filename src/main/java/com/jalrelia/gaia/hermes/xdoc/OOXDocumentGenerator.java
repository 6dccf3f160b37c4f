/*
 * Fills a Word (.docx) template through Apache POI by evaluating ${...} or 【...】 expressions
 * against a JUEL context built from the caller's data map. generateDocument runs a fixed chain:
 * parseEL registers the map and helper functions, prepare clones table rows marked with [n] once
 * per list or array element, process evaluates the remaining table cells, then body paragraphs,
 * headers and footers are evaluated, the registered handlers run, and the document is written.
 * rebuildParagraph joins the runs an expression is split over into one run with the first run's
 * formatting before parseExpression evaluates it. Unreplaced definitions are then stripped unless
 * keepVariableDefine is set or the match is listed in keepVariableNames. Each generateDocument
 * call overwrites the shared fields elContext, copiedRows and templatePath.
 */
package com.jalrelia.gaia.hermes.xdoc;

import com.jalrelia.util.StringUtil;

import de.odysseus.el.ExpressionFactoryImpl;
import de.odysseus.el.util.SimpleContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.el.ExpressionFactory;
import javax.el.PropertyNotFoundException;
import javax.el.ValueExpression;

import org.apache.log4j.Logger;
import org.apache.poi.xwpf.usermodel.BreakType;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRow;

/**
 * Word document template processor.
 */
public class OOXDocumentGenerator {
    //表格行拷贝的标记
    public class TableCopyTag{
        /**
         * Dotted name read leftwards from "[n]" in a cell, e.g. "position.application" from
         * "${position.application[n].name}".
         */
        public String varName = null;//表格拷贝用的变量名
        /**
         * Rows of this loop block in table order; clones are inserted after them, and these
         * originals are removed once all clones exist.
         */
        public List<XWPFTableRow> sourceRows = new ArrayList<XWPFTableRow>();//源行
        /**
         * Element count from size() or length; with zero the block's rows are removed and no
         * copies are made.
         */
        public int dataLength = 0;//数据长度（循环次数）
    }

    private static final Logger logger = Logger.getLogger(OOXDocumentGenerator.class);
    //标签
    private static final String RESERVE_COPY_BEGIN = "copy_begin";
    /**
     * Both reserved names are bound to empty strings in parseEL, so the markers render as nothing;
     * ${copy_end} inside a [n] cell also closes the current row block in processTable.
     */
    private static final String RESERVE_COPY_END = "copy_end";

    private ExpressionFactory elFactory = new ExpressionFactoryImpl();
    /**
     * Replaced by parseEL at the start of every generation; parseExpression also rebinds "run" in
     * it for each evaluation.
     */
    private SimpleContext elContext = new SimpleContext();
    private List<IDocumentProcessHandler> documentProcessHandlers = new ArrayList<IDocumentProcessHandler>();
    /**
     * Default handler gives back the unresolved expression text, so a missing property leaves the
     * template text as written.
     */
    private IVariableParser variableParser = new IVariableParser(){
        @Override
        public String onPropertyNotFound(String expression, PropertyNotFoundException ex) {
            return expression;
        }
    };
    /**
     * Optional second sink for errors and warnings, which receives templatePath with each message.
     */
    private IGenerationLogger generateLogger = null;
    /**
     * 模板文档的路径
     */
    private String templatePath = null;

    //是否在表达式替换的值中的加入换行操作，如果为true，则表达式替换的值，会被替换为\n换行效果 [默认：false]
    private boolean replaceNewLine = false;
    //是否保留所有没有替换的变量定义代码（模板编写问题或复杂变量处理不了），例如"${ABC}",如果false，则将其变成空串，如果true，则将其原样输出"${ABC}"[默认：false]
    private boolean keepVariableDefine = false;

    /**
     * 变量定义的样式
     */
    public enum VariableDefineStyle{
        /**
         * The regex is non-greedy, so "${a}${b}" gives two matches; the brace characters are
         * counted in rebuildParagraph to find where a nested expression closes.
         */
        jade("${","}","\\$\\{.*?\\}",'{','}'),
        /**
         * Bracket definitions are rewritten to ${...} form in parseExpression before EL
         * evaluation.
         */
        chinese("【","】","【.*?】",'【','】');

        private final String startTag;
        private final String endTag;
        private final String variableDefinePattern;
        private final char openChar;
        private final char closeChar;
        VariableDefineStyle(String startTag, String endTag, String variableDefinePattern, char openChar, char closeChar) {
            this.startTag = startTag;
            this.endTag = endTag;
            this.variableDefinePattern = variableDefinePattern;
            this.openChar = openChar;
            this.closeChar = closeChar;
        }
    }

    /**
     * Regex of the chosen style, used both to detect leftover definitions and to delete them in
     * removeReverses.
     */
    private final String templateVariableDefine;
    private final Pattern variablePattern;
    private final VariableDefineStyle varDefineStyle;
    /**
     * Compared with the whole regex match, so entries must include the delimiters, e.g. "${ABC}",
     * not "ABC".
     */
    private final Vector<String> keepVariableNames = new Vector<String>();//删除未替换的变量定义时，这些变量不删除
    /**
     * Cleared in prepare; process skips these rows because processTable has already evaluated
     * their expressions.
     */
    private final List<XWPFTableRow> copiedRows = new ArrayList<XWPFTableRow>();//预处理时复制并已替换变量的行，不再重复处理
    /**
     * 添加重要的变量，如果keepVariableDefine=false，这些变量定义不会被删除，而是保留原来的变量定义
     * @param names 列表
     */
    public void appendKeyVariableNames(Collection<String> names){
        this.keepVariableNames.addAll(names);
    }

    /**
     * 构造函数
     * @param varDefineStyle 变量定义的习惯样式（默认是jade模板风格的变量定义）
     */
    public OOXDocumentGenerator(VariableDefineStyle varDefineStyle){
        this.varDefineStyle = varDefineStyle;
        // The style's regex is compiled once here and reused for every paragraph.
        templateVariableDefine = this.varDefineStyle.variableDefinePattern;
        variablePattern  = Pattern.compile(templateVariableDefine);
    }

    /**
     * 构造函数(jade模板风格的变量定义)
     */
    public OOXDocumentGenerator(){
        this(VariableDefineStyle.jade);
    }

    /**
     * 得到所有的文档处理插件
     * @return
     */
    public IDocumentProcessHandler[] getDocumentProcessHandlers(){
        // Returns a new array, so changes to it do not alter the registered list.
        return documentProcessHandlers.toArray(new IDocumentProcessHandler[0]);
    }
    /**
     * 添加文档生成之后的处理类
     * @param documentProcessHandler IDocumentProcessHandler
     */
    public void addDocumentProcessHandler(IDocumentProcessHandler documentProcessHandler){
        // Handlers run in the order added, after all replacements and before the file is written.
        documentProcessHandlers.add(documentProcessHandler);
    }

    /**
     * 设置变量处理器
     * @param variableParser 自定义变量处理器，不设置则直接返回原始变量定义
     */
    public void setVariableParser(IVariableParser variableParser){
        this.variableParser = variableParser;
    }

    /**
     * 替换指定模板填充其中的${XXX}为指定的值(XXX是Json数据的key)
     * <p>如果模板中的变量没找到，则默认按原样直接返回</p>
     * @param templatePath 模板路径
     * @param targetFilePath 生成的文件路径
     * @param replaceMap Map<String, Object> 填充模板的Json数据
     * @throws Exception
     */
    public File generateDocument(String templatePath, String targetFilePath, Map<String, Object> replaceMap) throws Exception{
        OutputStream outs = null;
        File file = new File(targetFilePath);
        FileInputStream fisSource = null;
        // Stored so writeError and writeWarning can report which template a message concerns.
        this.templatePath = templatePath;

        try{
            //load Document
            File templateFile = new File(templatePath);
            // Thrown inside the try, so a missing template is also logged through writeError
            // before it reaches the caller.
            if(!templateFile.exists()){
                throw new Exception("服务器模板文件不存在："+templateFile);
            }
            fisSource = new FileInputStream(templateFile);
            // The steps that follow must keep their order: prepare resolves loop variables from
            // the context that parseEL builds, and process relies on copiedRows filled by prepare.
            XWPFDocument document = new XWPFDocument(fisSource);

            //注册变量和函数
            parseEL(replaceMap);
            //预处理填空变量：表格
            prepare(replaceMap,document);
            //替换表格中的${XX}变量定义
            process(replaceMap,document);

            //document main content
            processBody(document,replaceMap);

            //header
            processHeader(document,replaceMap);
            //footer
            processFooter(document,replaceMap);

            //post document
            afterProcessDocument(document);

            outs = new FileOutputStream(targetFilePath);
            document.write(outs);
            Thread.sleep(500);
        }catch (Exception e){
            writeError("生成失败",e);
            // Rethrown unchanged after logging so the caller still sees the original failure.
            throw e;
        }finally{
            // Both streams are closed whether generation succeeded or failed.
            if(null!=outs){
                outs.close();
            }
            if(null!=fisSource){
                fisSource.close();
            }
        }
        // The File was built from targetFilePath before any work, and is returned only when no
        // exception occurred.
        return file;
    }

    /**
     * 文档生成后的后处理
     * @param document 文档对象
     * @throws Exception
     */
    private void afterProcessDocument(XWPFDocument document) throws Exception {
        // An exception from a handler stops the remaining handlers and fails the whole generation
        // through generateDocument's catch.
        for(IDocumentProcessHandler handler : documentProcessHandlers){
            handler.processDocument(document);
        }
    }

    /**
     * process Footer
     * @param document  XWPFDocument
     * @param replaceMap  Map
     */
    private void processFooter(XWPFDocument document, Map<String, Object> replaceMap) throws Exception {
        // Only paragraphs of each footer are evaluated; the same path as body text is used.
        for (XWPFFooter footer : document.getFooterList()) {
            parseParagrahsExpression(footer.getParagraphs(),replaceMap);
        }
    }


    /**
     * process Header
     * @param document  XWPFDocument
     * @param replaceMap  Map
     */
    private void processHeader(XWPFDocument document, Map<String, Object> replaceMap) throws Exception {
        for (XWPFHeader header : document.getHeaderList()) {
            parseParagrahsExpression(header.getParagraphs(),replaceMap);
        }
    }

    /**
     * process MainDocument Body
     * @param document  XWPFDocument
     * @param replaceMap  Map
     */
    private void processBody(XWPFDocument document, Map<String, Object> replaceMap) throws Exception {
        //parse the expression in a paragraph.
        parseParagrahsExpression(document.getParagraphs(),replaceMap);
    }

    /**
     * 注册相关变量和函数
     * @param replaceMap
     */
    private void parseEL(Map<String, Object> replaceMap) {
        elContext = new SimpleContext();//每次生成使用新的上下文，不保留上一次的变量
        // Reserved names are bound before the map entries, so a map key named copy_begin or
        // copy_end replaces the empty value.
        elContext.setVariable(RESERVE_COPY_BEGIN, elFactory.createValueExpression("",String.class));
        elContext.setVariable(RESERVE_COPY_END, elFactory.createValueExpression("",String.class));
        for(Map.Entry<String,Object> variable : replaceMap.entrySet()){
            if(variable.getValue()==null){
                //空值用空串替换
                elContext.setVariable(variable.getKey(), elFactory.createValueExpression("", String.class));
            }else{
                // The value's runtime class is its declared type, e.g. ArrayList, which lets
                // processTable call size() on list values.
                elContext.setVariable(variable.getKey(), elFactory.createValueExpression(variable.getValue(), variable.getValue().getClass()));
            }
        }

        //图片添加到run中
        try {
            // Functions under the "util" prefix are called as ${util:insertPicture(run, ...)},
            // where run is the XWPFRun that parseExpression binds before each evaluation.
            elContext.setFunction("util", "insertPicture", OOXDocumentUtil.class.getMethod("insertPicture", new Class[] { XWPFRun.class,String.class,String.class,int.class,int.class }));
            elContext.setFunction("util", "insertStream", OOXDocumentUtil.class.getMethod("insertStream", new Class[] { XWPFRun.class,InputStream.class,String.class,String.class,int.class,int.class }));
            elContext.setFunction("util", "insertStreams", OOXDocumentUtil.class.getMethod("insertStreams", new Class[] { XWPFRun.class,InputStream[].class,String.class,int.class,int.class }));
            //expand(object,prefix,separator)
            elContext.setFunction("", "expand", ELExpressionExt.class.getMethod("expand", new Class[]{Object.class,String.class,String.class}));
            // Empty prefix, so these are called without a namespace, e.g. ${filter(obj, 'x')}.
            elContext.setFunction("", "filter", ELExpressionExt.class.getMethod("filter", new Class[]{Object.class,String.class}));
        } catch (Exception ex) {
            // A missing method is only logged; variables stay registered and generation goes on
            // without the functions.
            writeError("解析图片插入函数失败",ex);
        }
    }

    /**
     * 进行表格预处理
     * @param replaceMap Map<String, Object> 填充模板的Json数据
     * @param document  XWPFDocument
     * @throws Exception
     */
    private void prepare(Map<String, Object> replaceMap, XWPFDocument document) throws Exception {
        // Cleared so rows copied during an earlier generation on this instance do not make process
        // skip rows.
        copiedRows.clear();
        Iterator<XWPFTable> itTable = document.getTablesIterator();
        while (itTable.hasNext()) {
            XWPFTable table = itTable.next();
            try{
                // A failing table, e.g. an undefined loop variable, is logged and the remaining
                // tables are still processed.
                processTable(replaceMap,table);
            }catch(Exception ex){
                logger.error("预处理表格出现异常："+table,ex);
            }
        }
    }

    /**
     * 【预处理】按含有[n]的变量复制表格中的行，复制的行数由变量的数据长度决定
     * @param replaceMap 数据
     * @param table 表格对象
     */
    private void processTable(Map<String, Object> replaceMap, XWPFTable table) throws Exception {
        List<TableCopyTag> copyTags = new ArrayList<TableCopyTag>();
        int rowCount = table.getNumberOfRows();
        TableCopyTag tag = null;
        for(int i=0;i<rowCount;i++){
            XWPFTableRow row = table.getRow(i);
            //逐行处理循环，采用数据长度判断是否应该循环上一个标签中的行
            List<XWPFTableCell> cells = row.getTableCells();
            for(XWPFTableCell cell : cells){
                String cellText = cell.getText();
                //开始循环的替换
                if(cellText.indexOf("[n]")!=-1){
                    //定义的变量是一个句点隔开的变量：比如position.application，所有这里要往左挪（逐个取字符，一直到不是.或者不是表达式）
                    StringBuffer sb = new StringBuffer();
                    // Walks left from the character before the first "[n]": for
                    // "${position.application[n].name}" it collects n,o,i,…,p and stops at '{',
                    // and the reversed buffer gives "position.application".
                    for(int k=cellText.indexOf("[n]")-1;k>=0;k--){
                        char ch = cellText.charAt(k);
                        // Only identifier characters and dots belong to the name; anything else
                        // ends it.
                        if(!Character.isJavaIdentifierPart(ch)&&ch!='.'){
                            break;
                        }else{
                            sb.append(ch);
                        }
                    }
                    String varName = sb.reverse().toString();//得到变量名，例如position.application
                    //1.首先确定变量是否已经在list中
                    if(tag==null||!varName.equals(tag.varName)){
                        tag = new TableCopyTag();
                        copyTags.add(tag);
                        tag.varName = varName;
                        //2.找到变量，确定变量的类型
                        ValueExpression expr = elContext.getVariableMapper().resolveVariable(varName);//注意这里只解析对应的变量，而使用在elContext中，对于不是变量（变量名不合法）的表达式不能在这里使用
                        // Resolves only plain variables registered by parseEL, so the name must be
                        // a map key; the thrown exception is logged by prepare.
                        if(expr==null){
                            throw new Exception("变量未定义："+varName);
                        }
                        //3.生成可用的表达式
                        String varExpr = String.format("${%s.size()}",varName);//ArrayList默认存在size接口
                        // The value is read only to choose size() for collections or length for
                        // arrays.
                        Object value = expr.getValue(elContext);
                        if(value!=null&&value.getClass().isArray()){
                            varExpr = String.format("${%s.length}",varName);//数组使用length
                        }
                        // Evaluated with no run; a list of 3 yields "3" and count 3, while text
                        // that is not a number makes Integer.valueOf throw, which prepare logs.
                        int count = Integer.valueOf(parseExpression(varExpr,null));//取长度
                        if(logger.isDebugEnabled()){
                            logger.debug("循环变量："+varName+",长度："+count);
                        }
                        //4.使用表达式得到数据的长度
                        tag.dataLength = count;
                    }
                    //5.将这个TR记录到sourceRows中
                    if(tag!=null&&!tag.sourceRows.contains(row)){
                        tag.sourceRows.add(row);
                    }
                    //6.数据处理结束标记
                    if(cellText.indexOf(String.format("${%s}", RESERVE_COPY_END))!=-1){
                        tag = null;//表示循环内容结束
                    }
                }
            }
        }
        // Tables without any [n] cell are left untouched.
        if(copyTags.isEmpty()){
            return;
        }
        Map<String,String> reserveWords = new HashMap<String,String>();
        for(TableCopyTag tct : copyTags){
            for(int i=0;i<tct.dataLength;i++){
                if(!tct.sourceRows.isEmpty()){
                    // Looked up again for each copy because rows of earlier blocks may already
                    // have been removed, shifting indexes.
                    int startRowIndex = table.getRows().indexOf(tct.sourceRows.get(0));//记录开头位置
                    for(int j=0;j<tct.sourceRows.size();j++){
                        //逐行复制
                        CTRow ctRow = CTRow.Factory.newInstance();
                        // Copies the source row's XML into a fresh CTRow, so edits to the clone
                        // leave the template row intact.
                        ctRow.set(tct.sourceRows.get(j).getCtRow());
                        XWPFTableRow newRow = new XWPFTableRow(ctRow,table);
                        // For i=1, "${list[n].x}" becomes "${list[1].x}"; every literal "[n]" in
                        // the row's text is replaced, and each paragraph is collapsed into one run
                        // with its first run's formatting.
                        reserveWords.put("[n]",String.format("[%d]",i));
                        //逐个cell复制
                        for(XWPFTableCell newCell : newRow.getTableCells()) {
                            //保留词替换
                            replaceParagraphs(newCell.getParagraphs(),reserveWords);
                            //逐段落替换变量
                            parseParagrahsExpression(newCell.getParagraphs(),replaceMap);
                        }
                        //移动行
                        table.addRow(newRow, startRowIndex + tct.sourceRows.size() * (i + 1) + j);
                        // Recorded so process does not evaluate these already-evaluated rows
                        // again.
                        copiedRows.add(newRow);
                    }
                }
            }
            for(XWPFTableRow row : tct.sourceRows){
                // Originals are removed after all copies, so a zero-length variable simply deletes
                // the block.
                table.removeRow(table.getRows().indexOf(row));
            }
        }
    }

    //修改run属性并插入Run
    private void replaceParagraphText(XWPFParagraph paragraph,String text){
        // A paragraph with no runs is left unchanged.
        int size = paragraph.getRuns().size();
        if(size<=0){
            return;
        }
        // Only the first run's formatting survives; formatting of later runs is dropped when they
        // are removed.
        XWPFRun run = paragraph.getRuns().get(0) ;
        String fontFamily = run.getFontFamily();
        int fontSize = run.getFontSize();
        UnderlinePatterns patterns = run.getUnderline();//保留原始run的下划线
        boolean fontBold = run.isBold(); //是否加粗
        boolean italic = run.isItalic();//是否斜体
        String fontColor = run.getColor(); //字体颜色

        //删除所有的Run
        for(int i=0;i<size;i++){
            // Always removes index 0 because the run list shrinks after each removal.
            paragraph.removeRun(0);
        }
        //添加Run
        XWPFRun newRun = paragraph.insertNewRun(0);
        newRun.setText(text);
        newRun.setFontFamily(fontFamily);
        newRun.setUnderline(patterns);
        if(fontSize>0){
            newRun.setFontSize(fontSize);
        }
        newRun.setBold(fontBold);
        newRun.setItalic(italic);
        newRun.setColor(fontColor);
    }
    //分割字符串中的\n
    private void insertReplacementRuns(XWPFParagraph paragraph, String replacedText) {
        // "a\nb" becomes run "a" ending with a carriage return, then run "b"; the new runs are
        // inserted at positions 0..n-1, ahead of any existing runs.
        String[] replacementTextSplitOnCarriageReturn = replacedText.split("\n");

        for (int j = 0; j < replacementTextSplitOnCarriageReturn.length; j++) {
            String part = replacementTextSplitOnCarriageReturn[j];
            XWPFRun newRun = paragraph.insertNewRun(j);
            newRun.setText(part);
            if (j+1 < replacementTextSplitOnCarriageReturn.length) {
                newRun.addCarriageReturn();
            }
        }
    }

    //删除所有的子Run
    private void removeAllRuns(XWPFParagraph paragraph){
        // Size is read before the loop because removal shrinks the list.
        int size = paragraph.getRuns().size();
        for(int i=0;i<size;i++){
            paragraph.removeRun(0);
        }
    }

    private void replaceParagraphs(List<XWPFParagraph> paragraphs,Map<String,String> replaceMap){
        for(int i=0;i<paragraphs.size();i++){
            XWPFParagraph p = paragraphs.get(i);
            String text = p.getParagraphText();
            // Paragraphs without text are skipped, leaving their runs in place.
            if(StringUtil.isNullOrEmpty(text)){
                continue;
            }
            //设置第一个Run
            XWPFRun sampleRun = p.getRuns().get(0);
            String fontFamily = sampleRun.getFontFamily();
            int fontSize = sampleRun.getFontSize();
            UnderlinePatterns patterns = sampleRun.getUnderline();//保留原始run的下划线
            boolean fontBold = sampleRun.isBold(); //是否加粗
            boolean italic = sampleRun.isItalic();//是否斜体
            String fontColor = sampleRun.getColor(); //字体颜色

            removeAllRuns(p);
            //替换text字符串
            for(String key : replaceMap.keySet()){
                // Plain literal replacement of each key, not a regex.
                text = text.replace(key,replaceMap.get(key));
            }
            // A single run with the first run's formatting replaces all runs of the paragraph.
            XWPFRun newRun = p.insertNewRun(0);//添加一个Run
            newRun.setText(text);
            newRun.setFontFamily(fontFamily);
            newRun.setUnderline(patterns);
            if(fontSize>0){
                newRun.setFontSize(fontSize);
            }
            newRun.setBold(fontBold);
            newRun.setItalic(italic);
            newRun.setColor(fontColor);
            p.addRun(newRun);
        }
    }

    /**
     * 生成文档处理
     * @param replaceMap Map<String,Object> 填充模板的Json数据
     * @param document  XWPFDocument
     */
    private void process(Map<String, Object> replaceMap, XWPFDocument document) throws Exception {
        // Visits the document's tables after prepare has expanded them, evaluating each cell's
        // paragraphs.
        Iterator<XWPFTable> itTable = document.getTablesIterator();
        while (itTable.hasNext()) {
                XWPFTable table = itTable.next();
                int rowCount = table.getNumberOfRows();
                for(int i=0;i<rowCount;i++){
                    XWPFTableRow row = table.getRow(i);
                    // Rows cloned in prepare were evaluated there and are skipped here.
                    if(copiedRows.contains(row)){
                        continue;
                    }
                    List<XWPFTableCell> cells = row.getTableCells();
                    for(XWPFTableCell cell : cells){
                        parseParagrahsExpression(cell.getParagraphs(),replaceMap);
                    }
                }
            }
    }

    /**
     * 替换段落中的变量定义，并按需删除未替换的变量定义
     * @param paragraphs 段落列表
     * @param replaceMap 填充模板的数据
     */
    private void parseParagrahsExpression(List<XWPFParagraph> paragraphs,Map<String, Object> replaceMap) throws Exception {
        for(int i=0;i<paragraphs.size();i++){
            XWPFParagraph p = paragraphs.get(i);
            // Every paragraph is evaluated first; deletion of leftover definitions runs on the
            // whole list afterwards.
            rebuildParagraph(p);
        }
        //删除变量定义代码
        if(!keepVariableDefine){
            // Anything still matching the style's regex is removed, whether it came from the
            // template or from a substituted value.
            removeReverses(paragraphs,new String[]{templateVariableDefine});
        }
    }

    private void rebuildParagraph(XWPFParagraph p) throws Exception {
        // Empty paragraphs are never scanned.
        boolean hasMore = !StringUtil.isNullOrEmpty(p.getText());
        logger.debug("paragraph text: "+p.getParagraphText());
        // Paragraph text after the previous round, used to detect a round that changed nothing.
        String lastEqualsExpr = "";
        int fromPos = 0;//已替换的run不再解析（替换后的值不是表达式）
        while(hasMore){
            hasMore = false;
            int startPos = -1;
            int endPos = -1;
            String textToReplace = "";

            // Word may split "${name}" into runs "${", "name", "}": scanning finds the start tag
            // in run 0 and joins text until run 2 closes it, giving startPos 0, endPos 2. Text
            // before the start tag in the first run and after the end tag in the last run is
            // evaluated along with the expression.
            for(int pos=fromPos;pos<p.getRuns().size();pos++){
                //获取每一个Run一直拼接到符合条件的一个run中
                XWPFRun run = p.getRuns().get(pos);
                String text = run.toString();
                logger.debug("text:" + text+", font:"+run.getFontFamily());
                if(null==text){
                    logger.debug(String.format("Text of Pos:%d is null, ignore!", pos));
                    continue;
                }
                if(startPos==-1){
                    if(text.indexOf(varDefineStyle.startTag)!=-1){
                        logger.debug("assign: " + text + ":" + pos);
                        startPos = pos;
                        textToReplace = text;
                    }
                }else{
                    logger.debug("append: " + text);
                    textToReplace += text;//拼接行
                }
                // Requiring equal open and close counts keeps nested braces from ending the
                // expression at an inner closing brace.
                if(startPos!=-1&&text.indexOf(varDefineStyle.endTag)!=-1
                        && countChar(textToReplace,varDefineStyle.openChar)==countChar(textToReplace,varDefineStyle.closeChar)){
                    logger.debug("R:"+textToReplace);
                    endPos = pos;
                    break;
                }
            }
            if(startPos!=-1&&endPos!=-1){
                // Formatting is taken from the run where the expression starts and applied to the
                // replacement run.
                XWPFRun run = p.getRuns().get(startPos);
                String fontFamily = run.getFontFamily();
                int fontSize = run.getFontSize();
                UnderlinePatterns patterns = run.getUnderline();//保留原始run的下划线
                boolean fontBold = run.isBold(); //是否加粗
                boolean italic = run.isItalic();//是否斜体
                String fontColor = run.getColor(); //字体颜色

                // Removes endPos-startPos+1 runs, always at startPos since later runs shift left.
                for(int i=0;i<endPos-startPos+1;i++){
                    //删除已经被处理过的run对象
                    p.removeRun(startPos);
                }
                //添加Run
                XWPFRun newRun = p.insertNewRun(startPos);

                if (replaceNewLine){
                    //处理换行
                    String newText = parseExpression(textToReplace,newRun);
                    // Replacing the whole string with newText just yields newText.
                    String replacedText = textToReplace.replace(textToReplace, newText);
                    String[] replacementTextSplitOnCarriageReturn = replacedText.split("\n");

                    for (int j = 0; j < replacementTextSplitOnCarriageReturn.length; j++) {
                        String part = replacementTextSplitOnCarriageReturn[j];
                        // Each line is set at its own text position in the same run, with a
                        // text-wrapping break between lines.
                        newRun.setText(part, j);
                        if (j+1 < replacementTextSplitOnCarriageReturn.length) {
                            newRun.addBreak(BreakType.TEXT_WRAPPING);
                        }
                    }
                }else {
                    //写入替换后的值
                    String newText = parseExpression(textToReplace,newRun);
                    String replacedText = textToReplace.replace(textToReplace, newText);
                    newRun.setText(replacedText);
                }

                newRun.setFontFamily(fontFamily);
                newRun.setUnderline(patterns);
                if(fontSize>0){
                    newRun.setFontSize(fontSize);
                }
                newRun.setBold(fontBold);
                newRun.setItalic(italic);
                newRun.setColor(fontColor);
                // Scanning resumes after the new run, so a value that itself contains a start tag
                // is not evaluated again.
                fromPos = startPos+1;
            }
            //检查是否还有变量
            hasMore = variablePattern.matcher(p.getText()).find();
            if(hasMore&&startPos!=-1&&endPos!=-1){
                //文本与上一轮相同，说明有变量无法替换，后面没有run时停止循环
                if(p.getText().equals(lastEqualsExpr)){
                    writeWarning("无法替换的变量："+lastEqualsExpr+"，将被视为常量。", null);
                    hasMore = fromPos<p.getRuns().size();
                }else{
                    lastEqualsExpr = p.getText();
                }
            }else if(hasMore){
                //模板变量配置有语法错或有变量尚定义
                writeWarning("模板变量配置有语法错或有变量尚定义："+p.getText(), null);
                // A definition exists but no run closed it, e.g. an unmatched start tag, so the
                // loop stops after warning.
                hasMore = false;
            }
        }
    }
    //统计text字符串中ch字符的个数
    private int countChar(String text, char ch) {
        // Counts occurrences by a linear pass over the text.
        int count = 0;
        for(char c : text.toCharArray()){
            if(c==ch){
                count++;
            }
        }
        return count;
    }

    //删除段落中未替换的变量定义（指定保留的变量除外）
    private void removeReverses(List<XWPFParagraph> paragraphs, String[] tags) throws Exception{
        // "A${x}B" becomes "AB" unless "${x}" is kept; a paragraph is rewritten only if its text
        // changed, which collapses its runs into one with the first run's formatting.
        for(int i=0;i<paragraphs.size();i++){
            XWPFParagraph p = paragraphs.get(i);
            String text = p.getText();
            for(String tagStr : tags){
                Pattern ptn = Pattern.compile(tagStr);
                Matcher m = ptn.matcher(text);
                StringBuffer sb = new StringBuffer();
                while(m.find()){
                    // quoteReplacement keeps "$" and "\" in a kept definition from being read as
                    // group references.
                    m.appendReplacement(sb, keepVariableNames.contains(m.group())?Matcher.quoteReplacement(m.group()):"");
                }
                if(!m.appendTail(sb).toString().equals(text)){
                    text = sb.toString();
                    replaceParagraphText(p,text);
                }
            }
        }
    }

    /**
     * 计算表达式的值
     * @param text 表达式
     * @param curRun 当前正在处理的run对象
     * @return 表达式的值，计算失败时返回原始表达式或变量处理器的结果
     */
    private String parseExpression(String text,XWPFRun curRun) throws Exception {
        String expr = text;
        // Bound to the current run, or to null during row counting, so util functions can write
        // into the run being replaced.
        elContext.setVariable("run", elFactory.createValueExpression(curRun, XWPFRun.class));
        //如果使用了中文定义变量，则需要将变量格式替换掉
        if(varDefineStyle==VariableDefineStyle.chinese){
            // "【name】" becomes "${name}"; the brackets carry no regex meaning, so replaceAll
            // matches them literally.
            expr = expr.replaceAll(varDefineStyle.startTag, "\\$\\{").replaceAll(varDefineStyle.endTag, "\\}");
        }
        String strValue = "";
        try{
            // The composite expression's result is coerced to String, so literal text around
            // definitions is kept.
            ValueExpression e = elFactory.createValueExpression(elContext,expr,String.class);
            strValue = (String) e.getValue(elContext);
        }catch(Exception ex){
            // Any failure falls back to the original text unless a branch below replaces it.
            strValue = text;
            Matcher m = variablePattern.matcher(text);
            // "${a} and ${b}" with b missing: each match is evaluated alone, a gets its value and
            // b goes through the single-definition path, so only b stays as the parser returns it;
            // in the recursive calls the match equals the whole text, so recursion stops there.
            if(ex instanceof PropertyNotFoundException && m.find() && !m.group().equals(text)){
                //逐个计算文本中的变量，只有未找到的变量保留原样
                StringBuffer sb = new StringBuffer();
                do {
                    m.appendReplacement(sb, Matcher.quoteReplacement(parseExpression(m.group(), curRun)));
                } while (m.find());
                return m.appendTail(sb).toString();
            }
            // Errors other than a missing property return the original text without a warning.
            if(ex instanceof  PropertyNotFoundException){//属性未找到时错误友好提示
                if(variableParser!=null){
                    strValue = variableParser.onPropertyNotFound(text,(PropertyNotFoundException)ex);
                }else{
                    writeWarning("替换变量失败："+expr, ex);
                }
            }
        }
        return strValue;
    }

    public IGenerationLogger getGenerateLogger() {
        return generateLogger;
    }

    public void setGenerateLogger(IGenerationLogger generateLogger) {
        this.generateLogger = generateLogger;
    }
    /**
     * 解析文档出现错误则记录日志
     * @param text
     * @param ex
     */
    private void writeError(String text,Exception ex) {
        // Goes to log4j and, when set, to generateLogger together with templatePath.
        logger.error(text,ex);
        if(generateLogger!=null){
            generateLogger.error(templatePath,text,ex);
        }
    }

    /**
     * 文档解析警告
     * @param text
     * @param ex
     */
    private void writeWarning(String text, Exception ex) {
        // ex may be null; the generation logger receives only the message text.
        logger.warn(text,ex);
        if(generateLogger!=null){
            generateLogger.warning(templatePath,text);
        }
    }

    public boolean isReplaceNewLine() {
        return replaceNewLine;
    }

    /**
     * 如果使用Run中自带的方式扩展的表达式中如果带有行分隔符(\n),那么这里可以设置是否需要替换为实际换行
     * @param replaceNewLine true:替换\n，false：不替换
     */
    public void setReplaceNewLine(boolean replaceNewLine) {
        // Affects only values written by rebuildParagraph; "\n" in a value becomes a line break
        // within the same run.
        this.replaceNewLine = replaceNewLine;
    }

    /**
     * 是否保留所有没有替换的变量定义表达式（包括错误的模板写法和表达式复杂，引擎未能处理的问题，默认false）。
     * @return
     */
    public boolean isKeepVariableDefine() {
        return keepVariableDefine;
    }

    /**
     * 是否保留所有没有替换的变量定义表达式(true或false)
     * @param keepVariableDefine true或false，false的时候，将所有没有被替换的变量定义表达式设置为空，true的时候，保留原始表达式，方便处理错误的表达式
     */
    public void setKeepVariableDefine(boolean keepVariableDefine) {
        // With false, every leftover definition not listed in keepVariableNames is deleted after
        // each paragraph list is evaluated.
        this.keepVariableDefine = keepVariableDefine;
    }
}
