<#-- translator_page: the request's "code" translated through the dictionary gender, by property and by lookup -->
<p>${translator.translate(queryArgs, "code", dictionaryManager.getDictionary("gender", true))!""}|${translator.lookup("gender", "F")}|${translator.lookup("gender", "X")}</p>
