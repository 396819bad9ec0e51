package jp.ne.jalraro.smt.dev.aitalk.data;

/**
 * 音声合成に渡すSSML文書を組み立てるクラス。
 * start～/end～ を入れ子の順に呼び、makeSsml()で文書を得る。
 */
public class AiTalkSsml {

  /** speak要素の中身 */
  private final StringBuilder content = new StringBuilder();

  /**
   * voice要素を開始する。
   * 
   * @param name 話者名
   */
  public void startVoice(String name) {
    content.append("<voice name=\"").append(escape(name)).append("\">");
  }

  /**
   * voice要素を終了する。
   */
  public void endVoice() {
    content.append("</voice>");
  }

  /**
   * prosody要素を開始する。値は1.0が標準。
   * 
   * @param pitch 声の高さ
   * @param range 抑揚
   * @param rate 話す速さ
   * @param volume 音量
   */
  public void startProsody(float pitch, float range, float rate, float volume) {
    content.append("<prosody pitch=\"").append(pitch)
        .append("\" range=\"").append(range)
        .append("\" rate=\"").append(rate)
        .append("\" volume=\"").append(volume).append("\">");
  }

  /**
   * prosody要素を終了する。
   */
  public void endProsody() {
    content.append("</prosody>");
  }

  /**
   * 読み上げるテキストを追加する。XMLの特殊文字はエスケープされる。
   * 
   * @param text テキスト
   */
  public void addText(String text) {
    content.append(escape(text));
  }

  /**
   * SSML文書を作成する。
   * 
   * @return XML宣言付きのSSML文字列
   */
  public String makeSsml() {
    return "<?xml version=\"1.0\" encoding=\"utf-8\" ?>"
        + "<speak version=\"1.1\">" + content + "</speak>";
  }

  /**
   * XMLの特殊文字をエスケープする。
   * 
   * @param text 文字列
   * @return エスケープ後の文字列
   */
  private static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&apos;");
  }
}
