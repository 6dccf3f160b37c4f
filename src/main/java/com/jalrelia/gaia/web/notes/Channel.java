/*
 * Holds the current news list of one channel. An update swaps in the caller's list as a whole, and
 * readers copy it into a new array, either all items or those of one company.
 */
package com.jalrelia.gaia.web.notes;

import java.util.ArrayList;
import java.util.List;

/**
 * 新闻频道
 */
public class Channel {

    private List<News> news = new ArrayList<News>();

    /**
     * 更新新闻
     */
    public void updateNews(List<News> news) {
        this.mergeNews(news);
    }

    private synchronized void mergeNews(List<News> newNews){
        // Keeps the caller's list itself, so later changes the caller makes to that list show up
        // here. A null list makes both getters return an empty array.
        this.news = newNews;
    }

    public News[] getNews() {
        return this.news!= null? this.news.toArray(new News[]{}): new News[]{};
    }

    public News[] getNews(int companyId){
        if (this.news != null){
            List<News> news2Return = new ArrayList<News>();
            for(News n: news){
                // A companyId of zero or below means no filter, so every item is returned.
                if(companyId>0){
                    if(n.getCompanyId()==companyId){
                        news2Return.add(n);
                    }
                }else{
                    news2Return.add(n);
                }
            }
            return news2Return.toArray(new News[]{});
        }else {
            return new News[] {};
        }
    }

}
