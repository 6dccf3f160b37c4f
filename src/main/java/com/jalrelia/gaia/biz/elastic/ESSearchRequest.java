/*
 * Keeps its Builder as its only state; instances can be created only through Builder.build().
 */
package com.jalrelia.gaia.biz.elastic;

import java.util.List;
import java.util.Map;

public final class ESSearchRequest {

  private final Builder builder;

  public static class Builder {
    public ESSearchRequest build() {
      return new ESSearchRequest(this);
    }
  }

  private ESSearchRequest(Builder builder) {
    this.builder = builder;
  }

  public List<Map> search(){
    return null;
  }
}
