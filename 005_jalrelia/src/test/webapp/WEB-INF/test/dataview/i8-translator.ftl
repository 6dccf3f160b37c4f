<#-- i8_translator: the request's "code" translated through the dictionary i8_gender, by property and by lookup -->
<p>${translator.translate(queryArgs, "code", dictionaryManager.getDictionary("i8_gender", true))!""}|${translator.lookup("i8_gender", "F")}|${translator.lookup("i8_gender", "X")}</p>
