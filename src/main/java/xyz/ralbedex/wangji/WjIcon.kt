package xyz.ralbedex.wangji

/** 图标令牌。 */
enum class WjIcon {
    /**
     * Reordering entries changes ordinals and the order of entries().
     */
    Plus,     // 更多
    Clock,    // 定时
    Check,    // 已选
    Moon,     // 夜间模式
    Chat,     // 聊天
    Gear,     // 设置
    Close,    // 关闭 / 删除
    Send,     // 发送
    Back,     // 返回
    Image,    // 配图
    Menu,     // 菜单
    History,  // 历史
    Note,     // 文本 / 导入
    Mic,      // 声音
}
